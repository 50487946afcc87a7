/*
 * Bundles openId, nickname and avatar into public string fields that the constructor sets once.
 */
package me.zhouzhuo810.zznote.event;

/**
 * 描述：微信登录事件
 */
public class WxLoginEvent {
    public String openId;
    public String nickname;
    public String avatar;

    public WxLoginEvent(String openId, String nickname, String avatar) {
        this.openId = openId;
        this.nickname = nickname;
        this.avatar = avatar;
    }
}
