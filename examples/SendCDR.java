import com.mycompany.ecs.cdr.CDR;
import com.mycompany.ecs.cdr.CDRUtils;
import com.mycompany.ecs.cdr.transaction.TransactionKeys;

import java.util.Properties;

/**
 * What a voice application does when a call ends: it fills a CDR from the call's session
 * properties and hands it to the client library, which sends it to the first enabled proxy in
 * dbConfig.txt, or appends it to the backup data file when none answers.
 * Run from the project root: java -cp "target/cdr-proxy.jar:target/lib/*" examples/SendCDR.java
 */
public class SendCDR {
	public static void main(String[] args) throws Exception {
		Properties session = new Properties();
		// The uuid becomes the record's call ID, and the time keeps each run's ID distinct.
		session.setProperty("session.connection.uuid", "example-" + System.currentTimeMillis());
		// the dialed number followed by two board digits
		session.setProperty("session.connection.local.uri", "sip:800555010001@127.0.0.1");
		session.setProperty("session.connection.remote.uri", "sip:5145550123@127.0.0.1");

		CDR cdr = new CDR();
		// A local URI makes the platform gvp. init throws when it cannot read a DNIS from the
		// session.
		cdr.init(session, "127.0.0.1", "127.0.0.1", 2, "example");
		cdr.setTotalEndTime(System.currentTimeMillis());

		TransactionKeys.DB_DATA_FILE = "dbBackUpData";	// the server's DB_DATA_FILE, which CDRMgr sends again
		CDRUtils.onCallEnd(cdr, "TCP", "config/dbConfig.txt");
		System.out.println("sent CDR of call " + cdr.getCallID());
	}
}
