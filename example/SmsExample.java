import com.eldanex.sms.center.api.SmsHelper;
import com.eldanex.sms.center.api.receive.AutoRegisterListener;

/**
 * 示例：发送命令行给出的短信（手机号码、内容、业务类型），并打印收到的上行短信，直到被停止。
 */
public class SmsExample {

	public static void main(String[] args) {
		try {
			// A missing argument throws ArrayIndexOutOfBoundsException, which this catch also
			// prints as refused.
			System.out.println("reply: " + SmsHelper.send(args[0], args[1], args[2]));
		} catch (Exception e) {
			System.out.println("refused: " + e.getMessage());
		}
		// Registers itself; the receive thread keeps the program running.
		new AutoRegisterListener() {
			@Override
			public void onReceive(String result) {
				// One line a message: id,mobile,content
				for (String line : result.split("\n")) {
					if (!line.isEmpty()) {
						System.out.println("received: " + line);
						// Only raises the max id, so a smaller id later in a batch never lowers
						// it.
						setMaxId(Math.max(getMaxId(), Long.parseLong(line.split(",")[0])));
					}
				}
			}
		};
	}
}
