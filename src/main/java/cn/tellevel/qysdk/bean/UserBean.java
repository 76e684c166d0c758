package cn.tellevel.qysdk.bean;

/**
 * The signed-in account: its user id and session token.
 */
public class UserBean {
    private final String uID;
    private final String token;

    public UserBean(String uID, String token) {
        this.uID = uID;
        this.token = token;
    }

    public String getuID() {
        return uID;
    }

    public String getToken() {
        return token;
    }
}
