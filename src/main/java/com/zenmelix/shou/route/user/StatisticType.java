package com.zenmelix.shou.route.user;

/**
 * The three statistics of a user's casts. The ordinals (0 views, 1 likes, 2 income) are the
 * "type" extra of StatisticDetailActivity, so the order must stay.
 */
public enum StatisticType {
    VIEWS,
    LIKES,
    CASHES
}
