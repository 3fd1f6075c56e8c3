/**
 * Stand-in for the SMS billing service, which is not rebuilt here: it sends no message and answers
 * unpaid. Only a test's own call to setPaid may make it answer paid.
 */
public class SmsPayment {

    private static SmsPayment instance;

    private static boolean paid = false;

    public static SmsPayment getInstance() {
        if (instance == null) {
            instance = new SmsPayment();
        }
        return instance;
    }

    public void setMessage(String number, String content) {
    }

    /**
     * Says whether the paying message went through.
     */
    public boolean send() {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean answer) {
        paid = answer;
    }
}
