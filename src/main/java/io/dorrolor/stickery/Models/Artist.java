/*
 * Realm-stored artist profile: name, title, description, image URL and local file name, plus links
 * to social and portfolio sites, keyed by a numeric id.
 */
package io.dorrolor.stickery.Models;

import io.realm.RealmObject;

public class Artist extends RealmObject {
    public String  name,
                    title,
                    description,
                    image_url,
                    image_file_name,
                    facebook,
                    twitter,
                    instagram,
                    linkedin,
                    dribbble,
                    website,
                    behance,
                    creative_market,
                    tumblr;
    public int id;

    /**
     * Overwrites this record with temp's values, id included, but leaves image_file_name
     * unchanged; on a Realm-managed object it must run inside a write transaction.
     */
    public void updateFromObject(Artist temp){
        id = temp.id;
        image_url = temp.image_url;
        name = temp.name;
        title = temp.title;
        description = temp.description;
        website = temp.website;
        dribbble = temp.dribbble;
        behance = temp.behance;
        instagram = temp.instagram;
        twitter = temp.twitter;
        facebook = temp.facebook;
        tumblr = temp.tumblr;
        linkedin = temp.linkedin;
        creative_market = temp.creative_market;
    }
}
