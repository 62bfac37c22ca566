/*
 * Edits the begin and end date and time of the contract held in the shared
 * AppConst.contractEditState. onCreate fills missing times with the current time, wires both time
 * pickers to write back on every change, then loads the stored values into all four pickers
 * through setTimeData. Times therefore reach the state at once, while dates are written only when
 * save runs saveTimeData before checkTime and back(). Leaving by the back arrow keeps time changes
 * but drops date changes.
 */
package com.xyz.resourcehunter.profile.contract;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TimePicker;

import com.xyz.app.constant.AppConst;
import com.xyz.assistant.Utils;
import com.xyz.resourcehunter.R;
import com.xyz.resourcehunter.base.ActivityBase;
import com.xyz.state.ContractEditState;

import java.util.Calendar;

public class ContractTimeSetActivity extends ActivityBase {

    private final Context context = this;

    private DatePicker beginDateInpPickerView;
    private TimePicker beginTimeInpPickerView;
    private DatePicker endDateInpPickerView;
    private TimePicker endTimeInpPickerView;
    private Button saveBtnView;
    private ImageView backBtnView;


    /**
     * The shared edit object itself, so changes made here are visible to every screen reading
     * AppConst.contractEditState.
     */
    private ContractEditState contractEditState = AppConst.contractEditState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contract_time_set);

        this.backBtnView = (ImageView) findViewById(R.id.backBtn);
        backBtnView.setOnClickListener(activityListener);

        this.saveBtnView = (Button) findViewById(R.id.saveBtn);
        saveBtnView.setOnClickListener(activityListener);

        this.beginDateInpPickerView = (DatePicker) findViewById(R.id.beginDateInpPicker);

        Calendar mycal = Calendar.getInstance();
        int curHour = mycal.get(Calendar.HOUR_OF_DAY);
        int curMinute = mycal.get(Calendar.MINUTE);
        String curTime = Utils.padZeroValue(curHour) + ":" + Utils.padZeroValue(curMinute);
        // Empty times default to now, so setTimeData below always finds a begin and end time to
        // load.
        if (Utils.isNullOrEmpty(contractEditState.getBeginTime())) {
            contractEditState.setBeginTime(curTime);
        }
        if (Utils.isNullOrEmpty(contractEditState.getEndTime())) {
            contractEditState.setEndTime(curTime);
        }

        this.beginTimeInpPickerView = (TimePicker) findViewById(R.id.beginTimeInpPicker);
        beginTimeInpPickerView.setIs24HourView(true);
        // Both pickers start at the current time; setTimeData later overrides them with any stored
        // value.
        beginTimeInpPickerView.setCurrentHour(curHour);
        beginTimeInpPickerView.setCurrentMinute(curMinute);
        beginTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Pads by hand to two digits, so hour 9 and minute 5 are stored as 09:05 and hour
                // 14 as 14.
                String hour = hourOfDay < 10 ? ("0" + hourOfDay) : ("" + hourOfDay);
                String min = minute < 10 ? ("0" + minute) : ("" + minute);
                String time = hour + ":" + min;
                contractEditState.setBeginTime(time);
            }
        });

        this.endDateInpPickerView = (DatePicker) findViewById(R.id.endDateInpPicker);
        this.endTimeInpPickerView = (TimePicker) findViewById(R.id.endTimeInpPicker);
        endTimeInpPickerView.setIs24HourView(true);
        endTimeInpPickerView.setCurrentHour(curHour);
        endTimeInpPickerView.setCurrentMinute(curMinute);
        endTimeInpPickerView.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                String hour = hourOfDay < 10 ? ("0" + hourOfDay) : ("" + hourOfDay);
                String min = minute < 10 ? ("0" + minute) : ("" + minute);
                String time = hour + ":" + min;
                contractEditState.setEndTime(time);
            }
        });

        // Runs after the listeners are set, so stored values replace the defaults set above.
        setTimeData();
    }


    /**
     * Stored dates are year-month-day text split on dashes and must hold three parts; the state
     * keeps months from 1, DatePicker counts from 0, so a stored month of 03 is passed as 2. Dates
     * are initialised with no listener and are read back only by saveTimeData.
     */
    private void setTimeData() {
        String beginDate = contractEditState.getBeginDate();
        String beginTime = contractEditState.getBeginTime();
        String endDate = contractEditState.getEndDate();
        String endTime = contractEditState.getEndTime();

        if (!Utils.isNullOrEmpty(beginDate)) {
            String[] beginDateArr = beginDate.split("-");
            int year = Utils.toIntValue(beginDateArr[0]);
            int month = Utils.toIntValue(beginDateArr[1]);
            int day = Utils.toIntValue(beginDateArr[2]);
            beginDateInpPickerView.init(year, month - 1, day, null);
        }

        if (!Utils.isNullOrEmpty(beginTime)) {
            // Times are hour:minute text; the two parts set the hour and minute of the picker.
            String[] beginTimeArr = beginTime.split(":");
            beginTimeInpPickerView.setCurrentHour(Utils.toIntValue(beginTimeArr[0]));
            beginTimeInpPickerView.setCurrentMinute(Utils.toIntValue(beginTimeArr[1]));
        }

        if (!Utils.isNullOrEmpty(endDate)) {
            String[] endDateArr = endDate.split("-");
            int year = Utils.toIntValue(endDateArr[0]);
            int month = Utils.toIntValue(endDateArr[1]);
            int day = Utils.toIntValue(endDateArr[2]);
            endDateInpPickerView.init(year, month - 1, day, null);
        }

        if (!Utils.isNullOrEmpty(endTime)) {
            String[] endTimeArr = endTime.split(":");
            endTimeInpPickerView.setCurrentHour(Utils.toIntValue(endTimeArr[0]));
            endTimeInpPickerView.setCurrentMinute(Utils.toIntValue(endTimeArr[1]));
        }
    }


    /**
     * Reads both date pickers and adds 1 to the zero-based month, so picker month 2 and day 7 give
     * -03-07 after the year, assuming padZeroValue pads to two digits.
     */
    private void saveTimeData() {
        int year = beginDateInpPickerView.getYear();
        int month = beginDateInpPickerView.getMonth();
        int day = beginDateInpPickerView.getDayOfMonth();
        String beginDate = (year) + "-" + Utils.padZeroValue(month + 1) + "-" + Utils.padZeroValue(day);
        contractEditState.setBeginDate(beginDate);

        int year2 = endDateInpPickerView.getYear();
        int month2 = endDateInpPickerView.getMonth();
        int day2 = endDateInpPickerView.getDayOfMonth();
        String endDate = (year2) + "-" + Utils.padZeroValue(month2 + 1) + "-" + Utils.padZeroValue(day2);
        contractEditState.setEndDate(endDate);
    }

    /**
     * Only turns a null or empty field into the empty string, with no check of order between begin
     * and end; it always returns true, so save always ends in back().
     */
    private boolean checkTime() {
        if (Utils.isNullOrEmpty(contractEditState.getBeginDate())) {
            contractEditState.setBeginDate("");
        }
        if (Utils.isNullOrEmpty(contractEditState.getBeginTime())) {
            contractEditState.setBeginTime("");
        }
        if (Utils.isNullOrEmpty(contractEditState.getEndDate())) {
            contractEditState.setEndDate("");
        }
        if (Utils.isNullOrEmpty(contractEditState.getEndTime())) {
            contractEditState.setEndTime("");
        }
        return true;
    }

    View.OnClickListener activityListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Unlike save, the back arrow skips saveTimeData, so date picker changes are lost.
            if (R.id.backBtn == view.getId()) {
                back();
            } else if (R.id.saveBtn == view.getId()) {
                saveTimeData();
                if (checkTime() ) {
                    back();
                }
            }
        }
    };

}
