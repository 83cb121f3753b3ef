/*
 * Holds a login token set: user id, access and refresh token, expiry, source and two open ids.
 * Values can be set through setters or collected in the nested Builder, whose build passes itself
 * to the private constructor. That constructor copies each field through the matching setter.
 * Because the setters stay public, a built Token can still be changed afterwards.
 */
package com.elrebex.base.model;

import java.io.Serializable;

public class Token implements Serializable {

    private String uid;
    private String token;
    private String refreshToken;
    private long expiresTime;// expires_time
    private String source;
    private String openId;
    private String unionid;

    public long getExpiresTime() {
        return expiresTime;
    }

    public String getOpenId() {
        return openId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getSource() {
        return source;
    }

    public String getToken() {
        return token;
    }

    public String getUid() {
        return uid;
    }

    public String getUnionid() {
        return unionid;
    }

    public void setExpiresTime(long expiresTime) {
        this.expiresTime = expiresTime;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setUnionid(String unionid) {
        this.unionid = unionid;
    }

    /**
     * Includes uid, token, refreshToken, expiresTime and source, but leaves out openId and
     * unionid.
     */
    @Override
    public String toString() {
        return "Token{" +
                "uid='" + uid + '\'' +
                ", token='" + token + '\'' +
                ", refreshToken='" + refreshToken + '\'' +
                ", expiresTime=" + expiresTime +
                ", source='" + source + '\'' +
                '}';
    }

    /**
     * {@hide}
     */
    private Token(Builder builder) {
        // Fields never set on the Builder arrive here as null, or 0 for expiresTime.
        setUid(builder.uid);
        setToken(builder.token);
        setRefreshToken(builder.refreshToken);
        setExpiresTime(builder.expiresTime);
        setSource(builder.source);
        setOpenId(builder.openId);
        setUnionid(builder.unionid);
    }

    /**
     * Each method stores one value and returns the same Builder so calls chain; order does not
     * matter and a later call for a field replaces an earlier one.
     */
    public static final class Builder {
        private String uid;
        private String token;
        private String refreshToken;
        private long expiresTime;
        private String source;
        private String openId;
        private String unionid;

        public Builder() {
        }

        public Builder uid(String uid) {
            this.uid = uid;
            return this;
        }

        public Builder token(String token) {
            this.token = token;
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = refreshToken;
            return this;
        }

        public Builder expiresTime(long expiresTime) {
            this.expiresTime = expiresTime;
            return this;
        }

        public Builder source(String source) {
            this.source = source;
            return this;
        }

        public Builder openId(String openId) {
            this.openId = openId;
            return this;
        }

        public Builder unionid(String unionid) {
            this.unionid = unionid;
            return this;
        }

        /**
         * Creates a new Token on each call from the builder's current values, so one builder can
         * yield several separate tokens.
         */
        public Token build() {
            return new Token(this);
        }
    }
}
