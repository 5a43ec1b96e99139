/*
 * Stand-in for the app's web API (HelperClass.WebSiteApi, the calls under /Api/MobileEndPoint/, and
 * HelperClass.WebSiteImage, the files under /Images/), used by the README's start and by the tests.
 * It serves, on 127.0.0.1, what it computes from seed.json and the images/ folder beside it, plus what
 * the requests add (new users, messages, uploads). Nothing is written back to disk.
 */
package webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ApiServer {
    private static final String API = "/Api/MobileEndPoint/", IMAGES = "/Images/", AUTH = "authorization:";
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    private static final Pattern QUIZ_ANSWERS = Pattern.compile("\\d+\\|-?\\d+\\|[01](;\\d+\\|-?\\d+\\|[01])*");
    private static final Pattern TOPIC_ANSWERS = Pattern.compile("\\d+\\|\\d+\\|-?\\d+\\|[01](;\\d+\\|\\d+\\|-?\\d+\\|[01])*");
    private static final double SEARCH_RADIUS_KM = 50, EARTH_RADIUS_KM = 6371;

    public final List<Map<String, String>> quizUploads = Collections.synchronizedList(new ArrayList<>());
    public final List<Map<String, String>> topicUploads = Collections.synchronizedList(new ArrayList<>());

    private final File imageDir;
    private final List<JSONObject> schools = new ArrayList<>(), topics = new ArrayList<>(),
            questions = new ArrayList<>(), quizzes = new ArrayList<>(), theoryTopics = new ArrayList<>();
    private final Map<Integer, Integer> topicCategory = new HashMap<>();
    private final List<User> users = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private static final class User {
        int id, category;
        String mail, password, firstName, lastName, logo, facebookId, province;
        LocalDateTime registered, expires;
        JSONObject school;
        boolean tutor;
    }

    private record Message(int id, User from, User to, String body, LocalDateTime date, int questionId) {
    }

    /** A failure answered as 500 with its (Italian) message. */
    private static final class ApiException extends Exception {
        private static final long serialVersionUID = 1L;

        ApiException(String message) {
            super(message);
        }
    }

    public ApiServer(File seedDir) throws IOException {
        imageDir = new File(seedDir, "images");
        try {
            JSONObject seed = new JSONObject(Files.readString(new File(seedDir, "seed.json").toPath(), UTF_8));
            addAll(schools, seed.getJSONArray("Schools"));
            addAll(topics, seed.getJSONArray("Topics"));
            addAll(questions, seed.getJSONArray("Questions"));
            addAll(quizzes, seed.getJSONArray("Quizzes"));
            addAll(theoryTopics, seed.getJSONArray("TheoryTopics"));
            for (JSONObject t : topics) {
                topicCategory.put(t.getInt("Id"), t.getInt("Category"));
            }
            JSONArray seedUsers = seed.getJSONArray("Users");
            for (int i = 0; i < seedUsers.length(); i++) {
                JSONObject o = seedUsers.getJSONObject(i);
                User u = new User();
                u.id = o.getInt("Id");
                u.mail = o.getString("Mail");
                u.password = o.getString("Password");
                u.firstName = o.getString("FirstName");
                u.lastName = o.getString("LastName");
                u.logo = o.getString("Logo");
                u.facebookId = o.getString("FacebookId");
                u.province = o.getString("ProvinceName");
                u.registered = LocalDateTime.parse(o.getString("RegistrationDate"), DATE);
                u.expires = LocalDateTime.parse(o.getString("ExpirePasswordDate"), DATE);
                u.category = o.getInt("CategoryTypology");
                u.tutor = o.getBoolean("Tutor");
                String schoolName = o.getString("School");
                for (JSONObject s : schools) {
                    if (s.getString("Name").equals(schoolName)) {
                        u.school = s;
                    }
                }
                if (u.school == null) {
                    throw new IOException("seed.json: unknown school " + schoolName);
                }
                users.add(u);
            }
        } catch (JSONException e) {
            throw new IOException("seed.json: " + e.getMessage(), e);
        }
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(8);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + getPort() + API;
    }

    public String imageUrl() {
        return "http://127.0.0.1:" + getPort() + IMAGES;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(IMAGES)) {
                image(ex, path.substring(IMAGES.length()));
            } else if (!path.startsWith(API)) {
                send(ex, 404, null, new byte[0]);
            } else {
                Object result;
                try {
                    Map<String, String> p = params(ex);
                    synchronized (this) {
                        result = call(path.substring(API.length()), p, ex.getRequestHeaders().getFirst("Authorization"));
                    }
                } catch (Exception e) {
                    String message = e instanceof ApiException ? e.getMessage() : "Errore interno: " + e;
                    send(ex, 500, JSON_TYPE, ("{\"ExceptionType\":\"System.Exception\",\"ExceptionMessage\":"
                            + JSONObject.quote(message) + "}").getBytes(UTF_8));
                    return;
                }
                if (result == null) {
                    send(ex, 404, null, new byte[0]);
                } else {
                    send(ex, 200, JSON_TYPE, result.toString().getBytes(UTF_8));
                }
            }
        } finally {
            ex.close();
        }
    }

    private void image(HttpExchange ex, String name) throws IOException {
        File file = new File(imageDir, name);
        if (!file.isFile()) {
            send(ex, 404, null, new byte[0]);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = switch (ext) {
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            default -> "application/octet-stream";
        };
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Query-string parameters, then (for POST) the form-encoded body's. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new LinkedHashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            parseForm(new String(ex.getRequestBody().readAllBytes(), UTF_8), p);
        }
        return p;
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null) {
            return;
        }
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                into.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
            }
        }
    }

    // ---- calls ----

    /** The call's answer, or null when there is no such call. */
    private Object call(String name, Map<String, String> p, String auth) throws Exception {
        return switch (name) {
            case "CheckUser" -> checkUser(p.get("userName"), p.get("password"));
            case "PostUser" -> postUser(p);
            case "GetUser" -> json(existing(p.get("mail")));
            case "SearchUser" -> searchUser(caller(auth), p.getOrDefault("matchText", ""));
            case "GetCurrentTutors" -> tutors(caller(auth));
            case "UpdateUserCategory" -> updateCategory(caller(auth), intParam(p, "category"));
            case "GetQuestions" -> questions(intParam(p, "category"));
            case "GetQuizs" -> quizzes(intParam(p, "category"));
            case "GetQuizQuestions" -> quizQuestions(intParam(p, "category"));
            case "GetTopics" -> topics(intParam(p, "category"));
            case "GetTheoryTopics" -> new JSONArray(theoryTopics);
            case "GetMyMessages" -> myMessages(caller(auth), p.getOrDefault("toMail", ""));
            case "SendMessage" -> sendMessage(caller(auth), p.get("ToMail"), p.get("Message"));
            case "SendQuestionToTutor" -> questionToTutor(caller(auth), p.get("tutorMail"), intParam(p, "questionId"));
            case "SearchSchoolByPosition" -> schoolsNear(doubleParam(p, "latitude"), doubleParam(p, "longitude"));
            case "UploadQuizExecutionSimplified" -> upload(quizUploads, QUIZ_ANSWERS, caller(auth), p);
            case "UploadTopicAnswersSimplified" -> upload(topicUploads, TOPIC_ANSWERS, caller(auth), p);
            default -> null;
        };
    }

    private JSONObject checkUser(String mail, String password) throws Exception {
        User u = find(mail);
        if (u == null || !u.password.equals(password)) {
            throw new ApiException("Utente o password non validi");
        }
        return json(u);
    }

    private JSONObject postUser(Map<String, String> p) throws Exception {
        String mail = p.get("Mail"), password = p.get("Password");
        int at = mail.indexOf('@');
        if (find(mail) != null) {
            throw new ApiException("Esiste già un utente con questa mail");
        }
        User u = new User();
        u.id = users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.mail = mail;
        u.password = password;
        u.firstName = mail.substring(0, at);
        u.lastName = "";
        u.logo = "";
        u.facebookId = "";
        u.province = p.getOrDefault("ProvinceName", "");
        u.registered = LocalDateTime.now().withNano(0);
        u.expires = u.registered.plusYears(1);
        u.school = schools.get(0);
        users.add(u);
        boolean undeliverable = mail.substring(at + 1).toLowerCase(Locale.ROOT).endsWith(".invalid");
        return new JSONObject().put("MailDeliveryError", undeliverable).put("User", json(u));
    }

    private JSONArray searchUser(User caller, String text) throws JSONException {
        String needle = text.toLowerCase(Locale.ROOT);
        JSONArray found = new JSONArray();
        for (User u : users) {
            if (u != caller && ((u.firstName + " " + u.lastName).toLowerCase(Locale.ROOT).contains(needle)
                    || u.mail.toLowerCase(Locale.ROOT).contains(needle))) {
                found.put(json(u));
            }
        }
        return found;
    }

    private JSONArray tutors(User caller) throws JSONException {
        JSONArray found = new JSONArray();
        for (User u : users) {
            if (u.tutor && u.school == caller.school && u != caller) {
                found.put(json(u));
            }
        }
        return found;
    }

    private JSONObject updateCategory(User caller, int category) throws Exception {
        caller.category = category;
        return json(caller);
    }

    private JSONArray questions(int category) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject q : questions) {
            if (Integer.valueOf(category).equals(topicCategory.get(q.getInt("TopicId")))) {
                found.put(pick(q, "Id", "TopicId", "IsTrue", "PictureFileId", "QuestionGroup", "RispostaN",
                        "Position", "Text", "Answer"));
            }
        }
        return found;
    }

    private JSONArray quizzes(int category) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject q : quizzes) {
            if (q.getInt("Category") == category) {
                found.put(pick(q, "Id", "Number"));
            }
        }
        return found;
    }

    private JSONArray quizQuestions(int category) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject q : quizzes) {
            if (q.getInt("Category") == category) {
                JSONArray ids = q.getJSONArray("QuestionIds");
                for (int i = 0; i < ids.length(); i++) {
                    found.put(new JSONObject().put("QuizId", q.getInt("Id")).put("QuestionId", ids.getInt(i)));
                }
            }
        }
        return found;
    }

    private JSONArray topics(int category) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject t : topics) {
            if (t.getInt("Category") == category) {
                found.put(pick(t, "Id", "Code", "Header", "Description"));
            }
        }
        return found;
    }

    private JSONArray myMessages(User caller, String otherMail) throws JSONException {
        JSONArray found = new JSONArray();
        for (Message m : messages) {
            if ((m.from == caller && m.to.mail.equalsIgnoreCase(otherMail))
                    || (m.to == caller && m.from.mail.equalsIgnoreCase(otherMail))) {
                found.put(json(m));
            }
        }
        return found;
    }

    private JSONObject sendMessage(User caller, String toMail, String body) throws Exception {
        User to = existing(toMail);
        if (body == null || body.isBlank()) {
            throw new ApiException("Il messaggio è vuoto");
        }
        return json(store(caller, to, body, 0));
    }

    private JSONObject questionToTutor(User caller, String tutorMail, int questionId) throws Exception {
        User tutor = find(tutorMail);
        if (tutor == null || !tutor.tutor || tutor.school != caller.school) {
            throw new ApiException("Il tutor indicato non appartiene alla tua autoscuola");
        }
        return json(store(caller, tutor, "Ho un dubbio su questa domanda", questionId));
    }

    private Message store(User from, User to, String body, int questionId) {
        Message m = new Message(messages.size() + 1, from, to, body, LocalDateTime.now().withNano(0), questionId);
        messages.add(m);
        return m;
    }

    private JSONArray schoolsNear(double lat, double lon) throws JSONException {
        List<Map.Entry<Double, JSONObject>> near = new ArrayList<>();
        for (JSONObject s : schools) {
            double km = distanceKm(lat, lon, s.getDouble("Latitude"), s.getDouble("Longitude"));
            if (km <= SEARCH_RADIUS_KM) {
                near.add(Map.entry(km, s));
            }
        }
        near.sort(Map.Entry.comparingByKey(Comparator.naturalOrder()));
        JSONArray found = new JSONArray();
        for (Map.Entry<Double, JSONObject> e : near) {
            found.put(pick(e.getValue(), "Name", "Address", "CityName", "PostalCode", "ProvinceName", "Phone",
                    "Latitude", "Longitude"));
        }
        return found;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static JSONObject upload(List<Map<String, String>> into, Pattern form, User caller, Map<String, String> p)
            throws ApiException {
        String answers = p.getOrDefault("AnswersArray", "");
        if (!answers.isEmpty() && !form.matcher(answers).matches()) {
            throw new ApiException("Formato delle risposte non valido");
        }
        Map<String, String> row = new LinkedHashMap<>(p);
        row.put("Caller", caller.mail);
        into.add(row);
        return new JSONObject();
    }

    // ---- helpers ----

    private User find(String mail) {
        for (User u : users) {
            if (u.mail.equalsIgnoreCase(mail == null ? "" : mail.trim())) {
                return u;
            }
        }
        return null;
    }

    private User existing(String mail) throws ApiException {
        User u = find(mail);
        if (u == null) {
            throw new ApiException("Utente non trovato: " + mail);
        }
        return u;
    }

    private User caller(String auth) throws ApiException {
        User u = auth != null && auth.startsWith(AUTH) ? find(auth.substring(AUTH.length())) : null;
        if (u == null) {
            throw new ApiException("Utente non autenticato");
        }
        return u;
    }

    private static int intParam(Map<String, String> p, String name) {
        return Integer.parseInt(p.get(name));
    }

    private static double doubleParam(Map<String, String> p, String name) {
        return Double.parseDouble(p.get(name));
    }

    private static void addAll(List<JSONObject> into, JSONArray from) throws JSONException {
        for (int i = 0; i < from.length(); i++) {
            into.add(from.getJSONObject(i));
        }
    }

    private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
        JSONObject to = new JSONObject();
        for (String k : keys) {
            to.put(k, from.get(k));
        }
        return to;
    }

    private static JSONObject json(User u) throws JSONException {
        JSONObject school = new JSONObject().put("Name", u.school.getString("Name"))
                .put("Logo", u.school.getString("Logo")).put("FacebookId", u.school.getString("FacebookId"));
        return new JSONObject().put("Id", u.id).put("Mail", u.mail).put("FirstName", u.firstName)
                .put("LastName", u.lastName).put("CompleteName", u.firstName + " " + u.lastName)
                .put("Logo", u.logo).put("FacebookId", u.facebookId).put("ProvinceName", u.province)
                .put("ExpirePasswordDate", DATE.format(u.expires)).put("RegistrationDate", DATE.format(u.registered))
                .put("CategoryTypology", u.category).put("DrivingSchool", school);
    }

    private static JSONObject json(Message m) throws JSONException {
        return new JSONObject().put("Id", m.id).put("FromUser", new JSONObject().put("Mail", m.from.mail))
                .put("Body", m.body).put("Date", DATE.format(m.date)).put("RelatedQuestionId", m.questionId);
    }
}
