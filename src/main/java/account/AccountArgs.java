package account;

/**
 * Argument keys of the account screens (alarm panel, calls).
 */
public class AccountArgs {

    public static final String ACCOUNT_ID = "ACCOUNT_ID";
    public static final String ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String TITLE = "TITLE";

    public static final String ARG_ACCOUNT_ID = ACCOUNT_ID;
    public static final String ARG_ACCOUNT_NAME = ACCOUNT_NAME;
    public static final String ARG_TITLE = TITLE;
}
