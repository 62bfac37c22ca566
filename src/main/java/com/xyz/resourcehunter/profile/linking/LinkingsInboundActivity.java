package com.xyz.resourcehunter.profile.linking;

/**
 * The linkings of one of my products, opened from my posts with its pro_id: the linking list, which
 * sends that pro_id with its requests.
 */
public class LinkingsInboundActivity extends LinkingListActivity {
}
