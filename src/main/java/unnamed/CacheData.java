package unnamed;

import java.io.Serializable;

/**
 * Profile of the signed-in account, kept on disk by ObjectFileCache. A copy made from the account
 * name alone holds no id, nickname or avatar until AccountRequester fills them.
 */
public class CacheData implements Serializable {
    private static final long serialVersionUID = 1L;

    String accountName;
    String accountId;
    String nickname;
    /** address of the avatar image */
    String avatar;

    public CacheData(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }
}
