package unnamed;

/**
 * Which operator this build serves: 0 or 1 for the two operators, -1 for none.
 */
public class OperatorUtils {
    private static final int OPERATOR_ID = -1;

    public static boolean isOperatorIdOne() {
        return OPERATOR_ID == 1;
    }

    public static boolean isOperatorIdZero() {
        return OPERATOR_ID == 0;
    }
}
