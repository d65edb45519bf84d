/*
 * Model with a single boolean status field and no behaviour.
 */
package com.zenmelix.shou.api.model;

public class Ban {
    public boolean status;

}
