import java.io.PrintWriter;
import java.net.InetAddress;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.apache.derby.impl.drda.NetworkServerControlImpl;

/**
 * The Derby network server that product/cyderex starts for the IDE on one port of this machine:
 * {@code java -Dderby.system.home=DIR -cp DERBY_JARS DerbyServer PORT}. Replacing a sample or the
 * tutorial's example project stops the server of its database (DerbyUtils.stopServer) before it
 * deletes the database's folder and fills a new one through the same server: once stopped, the
 * databases are shut down and the server starts again at once. Ends when PORT is held by another
 * program.
 */
public class DerbyServer {

	public static void main(String[] args) throws Exception {
		PrintWriter console = new PrintWriter(System.out, true);
		while (true) {
			new NetworkServerControlImpl(InetAddress.getByName("localhost"), Integer.parseInt(args[0])).blockingStart(console);
			try {
				DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
			} catch (SQLException shutDown) {
				// XJ015: the databases are shut down
			}
		}
	}
}
