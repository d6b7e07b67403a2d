/*
 * OAuth token answer, and initToken reads expires_in as seconds.
 */
package cn.xa.gnews.entity;

/** Answer of /api/oauth/access_token. */
public class TokenEntity {
    public String access_token;
    public String token_type;
    public int expires_in;
    public String refresh_token;
}
