/*
 * Stand-in for an APRS-IS server (port 14580), for running and testing the app's APRS weather
 * reader here. Written from the client's side; it is not a real APRS-IS server.
 *
 * Run: java stubs/AprsIsStub.java <packet file> [address]
 * Listens on 127.0.0.1:14580 (or at the given loopback address), reads the login line
 * "user CALL pass N filter F", answers "# logresp", then sends the file's TNC2 packets (one a line) that pass the filter:
 * r/lat/lon/km (position within km of the point) or b/CALL1/CALL2/... (source callsign,
 * '*' as a trailing wildcard). A "# " comment line follows every 20 s.
 * Prints "LISTENING 14580" when ready.
 */
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class AprsIsStub {
    static final int PORT = 14580;

    public static void main(String[] args) throws Exception {
        List<String> packets = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        InetAddress address = args.length > 1 ? InetAddress.getByName(args[1]) : InetAddress.getLoopbackAddress();
        server.bind(new InetSocketAddress(address, PORT));
        System.out.println("LISTENING " + PORT);
        System.out.flush();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> serve(s, packets)).start();
        }
    }

    static void serve(Socket socket, List<String> packets) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
            out.write("# AprsIsStub\r\n");
            out.flush();
            String login = in.readLine();
            if (login == null) return;
            String[] words = login.trim().split("\\s+");
            String call = words.length > 1 ? words[1] : "?";
            int f = Arrays.asList(words).indexOf("filter");
            List<String> filters = f < 0 ? List.of() : Arrays.asList(words).subList(f + 1, words.length);
            out.write("# logresp " + call + " unverified, server STUB\r\n");
            for (String p : packets) {
                if (!p.isBlank() && !p.startsWith("#") && passes(p, filters)) out.write(p + "\r\n");
            }
            out.flush();
            while (true) {
                Thread.sleep(20_000);
                out.write("# AprsIsStub " + new Date() + "\r\n");
                out.flush();
            }
        } catch (IOException | InterruptedException ignored) {
        }
    }

    static boolean passes(String packet, List<String> filters) {
        String source = packet.substring(0, Math.max(0, packet.indexOf('>')));
        double[] pos = position(packet);
        for (String filter : filters) {
            String[] p = filter.split("/");
            if (p[0].equals("r") && p.length == 4 && pos != null) {
                double km = distanceKm(Double.parseDouble(p[1]), Double.parseDouble(p[2]), pos[0], pos[1]);
                if (km <= Double.parseDouble(p[3])) return true;
            } else if (p[0].equals("b")) {
                for (int i = 1; i < p.length; i++) {
                    String c = p[i];
                    if (c.endsWith("*") ? source.startsWith(c.substring(0, c.length() - 1)) : source.equals(c)) return true;
                }
            }
        }
        return false;
    }

    /** Latitude and longitude of an uncompressed position report, or null. */
    static double[] position(String packet) {
        int colon = packet.indexOf(':', Math.max(0, packet.indexOf('>')));
        if (colon < 0 || colon + 1 >= packet.length()) return null;
        String body = packet.substring(colon + 1);
        char type = body.charAt(0);
        int at;
        if (type == '!' || type == '=') at = 1;
        else if (type == '/' || type == '@') at = 8;
        else return null;
        if (body.length() < at + 18) return null;
        try {
            String lat = body.substring(at, at + 8), lon = body.substring(at + 9, at + 18);
            double la = Integer.parseInt(lat.substring(0, 2)) + Double.parseDouble(lat.substring(2, 7)) / 60;
            double lo = Integer.parseInt(lon.substring(0, 3)) + Double.parseDouble(lon.substring(3, 8)) / 60;
            return new double[] {lat.charAt(7) == 'S' ? -la : la, lon.charAt(8) == 'W' ? -lo : lo};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
