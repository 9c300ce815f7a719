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
     * Copies every field except image_file_name, so a file name already set on this object
     * survives a refresh from another object's data. Keep that field out of the copy.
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

    // Accessors that Realm's bytecode step generates for the fields used elsewhere.
    public String realmGet$behance() { return behance; }
    public String realmGet$creative_market() { return creative_market; }
    public String realmGet$description() { return description; }
    public String realmGet$dribbble() { return dribbble; }
    public String realmGet$facebook() { return facebook; }
    public String realmGet$image_file_name() { return image_file_name; }
    public String realmGet$image_url() { return image_url; }
    public String realmGet$instagram() { return instagram; }
    public String realmGet$linkedin() { return linkedin; }
    public String realmGet$name() { return name; }
    public String realmGet$title() { return title; }
    public String realmGet$tumblr() { return tumblr; }
    public String realmGet$twitter() { return twitter; }
    public String realmGet$website() { return website; }
    public void realmSet$image_file_name(String v) { image_file_name = v; }
}
