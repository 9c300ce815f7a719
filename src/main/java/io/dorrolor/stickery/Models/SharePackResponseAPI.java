package io.dorrolor.stickery.Models;

/**
 * Server reply to sharing a pack: its share id and the link to share.
 */
public class SharePackResponseAPI {
    public String share_id;
    public String share_url;
}
