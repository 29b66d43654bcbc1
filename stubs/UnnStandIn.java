/*
 * Stand-in for the UNN news site and student portal: serves both on 127.0.0.1:PORT from
 * articles.tsv (id, date, title, image path or nothing, content) and students.tsv (reg no,
 * password, name, department, photo path). From the project's root: java stubs/UnnStandIn.java PORT
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

public class UnnStandIn {

    public static final String SESSION_COOKIE = "ASP.NET_SessionId";
    public static final String REG_NUMBER_INPUT = "ctl00$MainContent$Login1$UserName";
    public static final String PASSWORD_INPUT = "ctl00$MainContent$Login1$Password";

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static HttpServer start(int port) throws IOException {
        final List<String[]> articles = read("articles"), students = read("students");
        final Map<String, String[]> sessions = new HashMap<String, String[]>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);

        server.createContext("/category/unn-local-news/", exchange -> {
            String page = "<div id=\"primary\">";
            for (String[] a : articles) {
                page += "<article id=\"" + a[0] + "\"><a title=\"" + a[2] + "\">" + a[2] + "</a><time datetime=\""
                        + a[1] + "\">" + a[1] + "</time>" + (a[3].isEmpty() ? "" : "<img src=\"" + a[3] + "\">")
                        + "<div class=\"entry-content\">" + a[4] + "</div></article>";
            }
            send(exchange, 200, page + "</div>");
        });

        server.createContext("/login.aspx", exchange -> {
            Map<String, String> form = new HashMap<String, String>();
            String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
            for (String field : body == null ? new String[0] : body.split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            for (String[] student : students) {
                if (student[0].equals(form.get(REG_NUMBER_INPUT)) && student[1].equals(form.get(PASSWORD_INPUT))) {
                    String session = UUID.randomUUID().toString();
                    sessions.put(session, student);
                    exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; path=/");
                    redirect(exchange, "welcome_home.aspx");
                    return;
                }
            }
            send(exchange, 200, "<form method=\"post\">" + (body == null ? "" : "Invalid registration number or password.")
                    + "<input name=\"" + REG_NUMBER_INPUT + "\"><input name=\"" + PASSWORD_INPUT + "\" type=\"password\"></form>");
        });

        server.createContext("/welcome_home.aspx", exchange -> {
            String cookie = exchange.getRequestHeaders().getFirst("Cookie");
            String[] student = cookie == null ? null
                    : sessions.get(cookie.replaceAll(".*" + SESSION_COOKIE + "=([^;]*).*", "$1"));
            if (student == null) {
                redirect(exchange, "login.aspx");
                return;
            }
            send(exchange, 200, "<span id=\"ctl00_MainContent_RegNo\">" + student[0]
                    + "</span><span id=\"ctl00_MainContent_Name\">" + student[2]
                    + "</span><span id=\"ctl00_MainContent_Department\">" + student[3]
                    + "</span><img id=\"ctl00_MainContent_UserImg\" src=\"" + student[4] + "\">");
        });

        server.start();
        return server;
    }

    // The rows of a tab-separated data file
    static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get("stubs", name + ".tsv"))) {
            rows.add(line.split("\t", -1));
        }
        return rows;
    }

    static void redirect(HttpExchange exchange, String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        send(exchange, 302, "<a href=\"" + location + "\">Object moved</a>");
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
