/**
 * Stand-in for the operator's premium-SMS billing, which cannot be had here. It sends nothing
 * and answers unpaid, so the demo stays locked. Only a test's own call to answerPaid may make it
 * answer paid.
 */
public final class SmsRequest {
    private static boolean paid;

    private final String number;
    private final String text;

    public SmsRequest(String number, String text) {
        this.number = number;
        this.text = text;
    }

    /** Returns true when the operator billed the message; the stand-in bills nothing. */
    public boolean send() {
        System.out.println("SMS to " + number + ": " + text + (paid ? " (paid)" : " (unpaid)"));
        return paid;
    }

    static void answerPaid(boolean b) {
        paid = b;
    }
}
