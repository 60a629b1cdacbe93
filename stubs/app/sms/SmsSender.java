// Stand-in for the premium-SMS billing service: sends nothing and answers unpaid.
package app.sms;

import app.sms.pay.api.SmsListener;

public class SmsSender {
	static volatile boolean paid;

	SmsListener listener;

	String prefix = "";

	public SmsSender(SmsListener listener) throws ClassNotFoundException {
		this.listener = listener;
	}

	public static void setPaidForTest(boolean value) {
		paid = value;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void enqueue(String number, String text, Object tag) {
		new Answer(listener, prefix + number, text, paid).start();
	}

	static class Answer extends Thread {
		SmsListener listener;

		String address;

		String text;

		boolean delivered;

		Answer(SmsListener listener, String address, String text, boolean delivered) {
			this.listener = listener;
			this.address = address;
			this.text = text;
			this.delivered = delivered;
		}

		public void run() {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			listener.onSmsResult(null, address, text, delivered);
		}
	}
}
