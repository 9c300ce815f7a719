package io.dorrolor.stickery.Models;

/**
 * Server reply for a shared pack link: the pack's id and whether it is an artist pack.
 */
public class ArtistPackAPI {
    public int id;
    public boolean is_artist;
}
