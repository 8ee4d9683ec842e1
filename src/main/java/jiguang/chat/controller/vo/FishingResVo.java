/*
 * No constructor or setter exists, so these fields get values only by reflection, as a JSON mapper
 * such as Gson does. Fields the answer leaves out stay null, and fishTimes stays 0.
 */
package jiguang.chat.controller.vo;

/**
 * A fished bottle as the server answers it.
 */
public class FishingResVo {
    private String bottleId;
    private String sendUserId;
    private String nickName;
    private String sex;
    private String country;
    private String city;
    private String msgContent;
    /**
     * The fishes the user has left after this catch; BottleServer sends its decremented fishesLeft
     * here.
     */
    private int fishTimes;

    public String getBottleId() {
        return bottleId;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getSex() {
        return sex;
    }

    public String getCountry() {
        return country;
    }

    public String getCity() {
        return city;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public int getFishTimes() {
        return fishTimes;
    }
}
