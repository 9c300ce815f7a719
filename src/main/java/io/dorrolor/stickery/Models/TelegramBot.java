package io.dorrolor.stickery.Models;

/**
 * A Telegram bot that can create sticker sets: its API base URL, its name and its owner's user id.
 */
public class TelegramBot {
    public String baseURL;
    public String botName;
    public String userId;

    public TelegramBot(String baseURL, String botName, String userId) {
        this.baseURL = baseURL;
        this.botName = botName;
        this.userId = userId;
    }
}
