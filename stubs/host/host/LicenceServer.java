// Stand-in for the update/licence server that SUpdater.VersionChecker asks (port 8200): it reads
// the app's Java-serialized request (package name, device info) and answers every one with the
// JSON string the app reads, isAuth always false. Start it with
//   java -cp target/test-classes host.LicenceServer
// and point the app at it with -Dpipi.AuthIP=127.0.0.1.
package host;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class LicenceServer extends Thread {

    public static final int Port = 8200;
    private final ServerSocket Server;
    public volatile int Requests = 0;

    public LicenceServer() throws java.io.IOException {
        Server = new ServerSocket(Port, 10, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    @Override
    public void run() {
        while (!Server.isClosed()) {
            try (Socket S = Server.accept()) {
                Object[] Request = (Object[]) new ObjectInputStream(S.getInputStream()).readObject();
                Requests++;
                System.out.println("LicenceServer: refused " + Request[0]);
                ObjectOutputStream Out = new ObjectOutputStream(S.getOutputStream());
                Out.writeObject("{\"isAuth\":false,\"APPVersion\":0,\"APKUrl\":\"\"}");
                Out.flush();
            } catch (Exception e) {
                // a broken request ends that connection only
            }
        }
    }

    public void Close() throws java.io.IOException {
        Server.close();
    }

    public static void main(String[] args) throws Exception {
        LicenceServer LS = new LicenceServer();
        LS.setDaemon(false);
        LS.start();
    }
}
