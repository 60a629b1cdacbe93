// Stand-in for the premium-SMS billing service (it answers unpaid): the listener it reports to.
package app.sms.pay.api;

public interface SmsListener {
	void onSmsResult(String inboxno, String address, String messagepart, boolean delivered);
}
