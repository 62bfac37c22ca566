package com.xyz.resourcehunter.profile.linking;

/**
 * The orders of one of my tasks, opened from my posts with its pro_id: the linking list, which sends
 * that pro_id with its requests (joining a task makes a linking).
 */
public class TaskOrdersInboundActivity extends LinkingListActivity {
}
