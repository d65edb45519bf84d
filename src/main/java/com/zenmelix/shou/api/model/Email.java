/*
 * Wraps one email address string, set directly or through the constructor.
 */
package com.zenmelix.shou.api.model;

/**
 * 设置用户的email model
 */
public class Email {
    public String email;

    public Email() {
    }

    public Email(String email) {
        this.email = email;
    }
}
