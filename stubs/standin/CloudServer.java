package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the company's cloud server, which this project does not have: a small HTTP server
 * on this machine that answers the Downlink.svc requests the app makes through IFSCloudClient.
 * The lists it serves (configuration, companies, currencies, expense codes, allowance areas,
 * projects, activities, documents) come from the data file named by the setting cloud.data. What
 * the app sends for a trip is kept in memory and every answer about it is computed from that:
 * an expense id per created header, the total of the details sent, errors for bad input.
 * Start it alone with: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.CloudServer
 */
public final class CloudServer {
	private static final String RESOURCES = "/Downlink.svc/resources/";
	private static final String JSON_RESOURCE = "/Downlink.svc/resource/";
	private static final String BINARY_RESOURCE = "/Downlink.svc/binaryresource/";
	private static final String AUTH_HEADER = "X-IFSCloud-Authorization";
	private static final String REC_SEP = String.valueOf((char) 0x1e);
	private static final String FIELD_SEP = String.valueOf((char) 0x1f);
	private static final Pattern US_DATE = Pattern.compile("(\\d+)/(\\d+)/(\\d+)");

	private final Gson gson = new Gson();
	private final JsonObject data;
	private final HttpServer server;
	private final Map<String, JsonObject> expenses = new LinkedHashMap<String, JsonObject>();
	private final Set<String> sessions = new HashSet<String>();
	private final List<String> requests = new ArrayList<String>();
	private int nextExpenseId;

	/** Reads a setting of the stand-ins: a system property, else stubs/cloud.properties. */
	public static String setting(String key) {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream("stubs/cloud.properties")) {
			settings.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("stubs/cloud.properties cannot be read", e);
		}
		return System.getProperty(key, settings.getProperty(key));
	}

	public CloudServer() throws IOException {
		try (Reader in = new FileReader(setting("cloud.data"), StandardCharsets.UTF_8)) {
			data = JsonParser.parseReader(in).getAsJsonObject();
		}
		nextExpenseId = data.get("FirstExpenseId").getAsInt();
		server = HttpServer.create(new InetSocketAddress(setting("cloud.host"), Integer.parseInt(setting("cloud.port"))), 0);
		server.createContext("/", this::handle);
	}

	public CloudServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The address the app's account points at. */
	public String address() {
		return "http://" + setting("cloud.host") + ":" + server.getAddress().getPort();
	}

	/** The expense the app created under this id, as the server holds it, or null. */
	public synchronized JsonObject expense(String expenseId) {
		return expenses.get(expenseId);
	}

	/** The resources asked for so far, each with the action it was asked for, if any. */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	public static void main(String[] args) throws IOException {
		CloudServer server = new CloudServer().start();
		System.out.println("Cloud server replacement at " + server.address());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
			if (!authorize(exchange)) {
				exchange.getResponseHeaders().add("X-IFSCloud-AuthorizationError", "ERROR_INVALID_CREDENTIALS:the log-in was not accepted");
				send(exchange, 401, new byte[0]);
			} else if (path.startsWith(RESOURCES)) {
				String name = path.substring(RESOURCES.length());
				JsonArray answer = answer(name, exchange.getRequestMethod(), parameters(exchange.getRequestBody()), query);
				if (answer == null) {
					exchange.getResponseHeaders().add("X-IFSCloud-AppError", "ERROR_APP_RESOURCE_NOT_FOUND:" + name);
					send(exchange, 404, new byte[0]);
				} else {
					// A record request is answered with a JSON string that holds the JSON of the records.
					send(exchange, 200, gson.toJson(gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
				}
			} else if (path.equals(JSON_RESOURCE + "Ifs.Cloud.BaseResources.AuthenticationDummy")) {
				send(exchange, 200, "[{\"Status\":\"ok\"}]".getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith(BINARY_RESOURCE) && document(query.get("Name")) != null) {
				send(exchange, 200, document(query.get("Name")).get("Content").getAsString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} catch (RuntimeException e) {
			exchange.getResponseHeaders().add("X-IFSCloud-CloudError", String.valueOf(e));
			send(exchange, 500, new byte[0]);
		}
	}

	/** A token from the account gets a new session; a session it was given is taken as it is. */
	private boolean authorize(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst(AUTH_HEADER);
		if (auth == null) {
			return false;
		} else if (auth.startsWith("session:")) {
			return sessions.contains(auth.substring("session:".length()));
		} else if (auth.equals("authenticate:" + setting("account.token"))) {
			String session = UUID.randomUUID().toString();
			sessions.add(session);
			exchange.getResponseHeaders().add(AUTH_HEADER, "session:" + session);
			return true;
		}
		return false;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> query(String rawQuery) {
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	/** The parameters of the posted CloudRecord by name. */
	private static Map<String, String> parameters(InputStream body) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		JsonElement record = JsonParser.parseReader(new InputStreamReader(body, StandardCharsets.UTF_8));
		if (record.isJsonObject() && record.getAsJsonObject().has("Parameters")) {
			for (JsonElement p : record.getAsJsonObject().getAsJsonArray("Parameters")) {
				JsonElement value = p.getAsJsonObject().get("Value");
				parameters.put(p.getAsJsonObject().get("Name").getAsString(), value == null || value.isJsonNull() ? null : value.getAsString());
			}
		}
		return parameters;
	}

	private JsonArray answer(String name, String method, Map<String, String> params, Map<String, String> query) {
		requests.add(params.containsKey("Action") ? name + " " + params.get("Action") : name);
		if (name.equals("TripTracker.TripTrackerHeader")) {
			return one(header(params));
		} else if (name.startsWith("TripTracker.TripTracker") && method.equals("PUT")) {
			JsonObject expense = expenses.get(params.get("ExpenseId"));
			if (expense == null) {
				return one(error("Expense " + params.get("ExpenseId") + " does not exist"));
			}
			switch (name) {
				case "TripTracker.TripTrackerMileage": return one(mileage(expense, params));
				case "TripTracker.TripTrackerDetail": return one(detail(expense, params));
				case "TripTracker.TripTrackerMedia": return one(media(expense, params));
				case "TripTracker.TripTrackerRoute": return one(route(expense, params));
				case "TripTracker.TripTrackerAllowance": return one(allowance(expense, params));
				default: return null;
			}
		} else if (name.equals("TripTracker.Document")) {
			// Asked for as a record, a document comes with its content in Base64.
			JsonObject document = document(params.get("Name"));
			if (document == null) {
				return one(error("No document " + params.get("Name")));
			}
			JsonObject answer = copy(document, "Name");
			answer.addProperty("Data", Base64.getEncoder().encodeToString(document.get("Content").getAsString().getBytes(StandardCharsets.UTF_8)));
			return one(answer);
		} else if (data.has(name)) {
			return page(name, params, query);
		}
		return null;
	}

	/** The records of a list that match every parameter, one page of them. */
	private JsonArray page(String name, Map<String, String> params, Map<String, String> query) {
		JsonArray matches = new JsonArray();
		for (JsonElement element : data.getAsJsonArray(name)) {
			JsonObject record = element.getAsJsonObject();
			boolean match = true;
			for (Map.Entry<String, String> p : params.entrySet()) {
				match &= p.getKey().equals("Filter") ? inFilter(record, p.getValue()) : matches(record, p.getKey(), p.getValue());
			}
			if (match) {
				matches.add(record);
			}
		}
		int size = Integer.parseInt(query.get("pageSize"));
		int first = Integer.parseInt(query.get("page")) * size;
		JsonArray page = new JsonArray();
		for (int i = first; i < matches.size() && i < first + size; i++) {
			page.add(matches.get(i));
		}
		return page;
	}

	/** Equal, or with % in the value a case-insensitive LIKE. */
	private static boolean matches(JsonObject record, String field, String value) {
		String actual = record.has(field) && !record.get(field).isJsonNull() ? record.get(field).getAsString() : null;
		if (value == null || actual == null) {
			return value == actual;
		}
		if (value.contains("%")) {
			return actual.toUpperCase().matches(Pattern.quote(value.toUpperCase()).replace("%", "\\E.*\\Q"));
		}
		return actual.equals(value);
	}

	/** Filter: records of project id and sub project id, as ProjectActivityRefresher builds it. */
	private static boolean inFilter(JsonObject record, String filter) {
		for (String entry : filter.split(REC_SEP)) {
			String[] ids = entry.split(FIELD_SEP, -1);
			if (ids.length == 2 && matches(record, "ProjectId", ids[0]) && matches(record, "SubProjectId", ids[1])) {
				return true;
			}
		}
		return false;
	}

	private JsonObject header(Map<String, String> params) {
		String action = params.get("Action");
		if ("CREATE".equals(action)) {
			JsonObject company = find("TripTracker.Company", "CompanyId", params.get("CompanyId"));
			if (company == null) {
				return error("Company " + params.get("CompanyId") + " does not exist");
			}
			if (params.get("ShortName") != null && find("TripTracker.ProjectActivity", "ShortName", params.get("ShortName")) == null) {
				return error("Project activity " + params.get("ShortName") + " does not exist");
			}
			JsonObject expense = new JsonObject();
			for (Map.Entry<String, String> p : params.entrySet()) {
				expense.addProperty(p.getKey(), p.getValue());
			}
			String id = Integer.toString(nextExpenseId++);
			expense.addProperty("ExpenseId", id);
			expense.addProperty("ExpenseStatus", "Created");
			expense.addProperty("IfsappObjId", UUID.randomUUID().toString());
			expense.addProperty("TotalDetailGrossAmount", 0.0);
			expense.add("Details", new JsonArray());
			expenses.put(id, expense);
			JsonObject answer = copy(expense, "ExpenseId", "TempUuid", "CompanyId", "EmpNo", "ExpenseStatus", "IfsappObjId");
			answer.addProperty("CanHandleMedia", data.getAsJsonArray("TripTracker.TripTrackerConfiguration").get(0).getAsJsonObject().get("CanHandleMedia").getAsBoolean());
			return answer;
		}
		JsonObject expense = expenses.get(params.get("ExpenseId"));
		if ("REMOVE".equals(action)) {
			if (expense == null) {
				// A header that was never created is found by the temporary id it was sent with.
				for (JsonObject e : expenses.values()) {
					if (params.get("TempUuid") != null && matches(e, "TempUuid", params.get("TempUuid"))) {
						expense = e;
					}
				}
			}
			JsonObject answer = new JsonObject();
			if (expense != null && "Confirmed".equals(expense.get("ExpenseStatus").getAsString())) {
				answer.addProperty("ActionResult", "CONFIRMED");
			} else {
				if (expense != null) {
					expenses.remove(expense.get("ExpenseId").getAsString());
				}
				answer.addProperty("ActionResult", "OK");
			}
			return answer;
		}
		if (expense == null) {
			return error("Expense " + params.get("ExpenseId") + " does not exist");
		}
		switch (String.valueOf(action)) {
			case "CONFIRM":
				expense.addProperty("ExpenseStatus", "Confirmed");
				return copy(expense, "ExpenseId", "ExpenseStatus");
			case "FINALIZE":
				expense.addProperty("ExpenseStatus", "Finalized");
				return copy(expense, "ExpenseId", "ExpenseStatus");
			case "FETCHTOTAL":
				return copy(expense, "ExpenseId", "ExpenseStatus", "TotalDetailGrossAmount");
			default:
				return error("Unknown action " + action);
		}
	}

	private JsonObject mileage(JsonObject expense, Map<String, String> params) {
		JsonObject code = expenseCode(expense, params.get("MileageCode"), "1");
		if (code == null) {
			return error("Mileage code " + params.get("MileageCode") + " is not valid");
		}
		double quantity = number(params.get("Quantity"));
		if (quantity < 0) {
			return error("The distance must not be negative");
		}
		return addDetail(expense, params, quantity * code.get("Price").getAsDouble());
	}

	private JsonObject detail(JsonObject expense, Map<String, String> params) {
		if (expenseCode(expense, params.get("ExpenseCode"), "3") == null) {
			return error("Expense code " + params.get("ExpenseCode") + " is not valid");
		}
		double gross = number(params.get("GrossCurrAmount"));
		if (number(params.get("VatCurrAmount")) > gross) {
			return error("The tax amount is more than the gross amount");
		}
		double amount = params.get("CurrencyCode") != null
				? gross * number(params.get("CurrRate")) / number(params.get("ConvFactor"))
				: number(params.get("GrossPayAmount"));
		return addDetail(expense, params, amount);
	}

	private JsonObject addDetail(JsonObject expense, Map<String, String> params, double amount) {
		JsonObject detail = new JsonObject();
		for (Map.Entry<String, String> p : params.entrySet()) {
			detail.addProperty(p.getKey(), p.getValue());
		}
		detail.addProperty("Amount", amount);
		expense.getAsJsonArray("Details").add(detail);
		expense.addProperty("TotalDetailGrossAmount", expense.get("TotalDetailGrossAmount").getAsDouble() + amount);
		return copy(expense, "ExpenseId");
	}

	private JsonObject media(JsonObject expense, Map<String, String> params) {
		byte[] image = params.get("Media") == null ? new byte[0] : Base64.getDecoder().decode(params.get("Media"));
		if (image.length < 2 || (image[0] & 0xff) != 0xff || (image[1] & 0xff) != 0xd8) {
			return error("The media of " + params.get("Name") + " is not a JPEG image");
		}
		if (image.length > Integer.parseInt(setting("cloud.media_max_bytes"))) {
			return error("The media of " + params.get("Name") + " is larger than " + setting("cloud.media_max_bytes") + " bytes");
		}
		if (!expense.has("Media")) {
			expense.add("Media", new JsonArray());
		}
		JsonObject item = new JsonObject();
		item.addProperty("Name", params.get("Name"));
		item.addProperty("Description", params.get("Description"));
		item.addProperty("Size", image.length);
		expense.getAsJsonArray("Media").add(item);
		JsonObject answer = new JsonObject();
		answer.addProperty("MediaLibraryId", expense.get("IfsappObjId").getAsString());
		return answer;
	}

	private JsonObject route(JsonObject expense, Map<String, String> params) {
		if (find("TripTracker.AllowanceArea", "Area", params.get("Area")) == null) {
			return error("Area " + params.get("Area") + " is not an allowance area");
		}
		if (!expense.has("RouteAreas")) {
			expense.add("RouteAreas", new JsonArray());
		}
		expense.getAsJsonArray("RouteAreas").add(params.get("Area"));
		return copy(expense, "ExpenseId");
	}

	/**
	 * The daily allowance of the expense rule for each day, less the share of every meal that was
	 * provided.
	 */
	private JsonObject allowance(JsonObject expense, Map<String, String> params) {
		JsonObject rates = data.getAsJsonObject("AllowancePerDay");
		if (!rates.has(params.get("ExpenseRule"))) {
			return error("No allowance for expense rule " + params.get("ExpenseRule"));
		}
		double perDay = rates.get(params.get("ExpenseRule")).getAsDouble() * ("1".equals(params.get("Abroad")) ? 2 : 1);
		double meal = data.get("MealShare").getAsDouble();
		double total = 0;
		int days = 0;
		if (params.get("Days") != null) {
			for (String day : params.get("Days").split(REC_SEP)) {
				String[] flags = day.split(FIELD_SEP);
				if (flags.length >= 4) {
					days++;
					total += perDay;
					for (int i = 1; i <= 3; i++) {
						total -= "1".equals(flags[i]) ? perDay * meal : 0;
					}
				}
			}
		} else {
			days = days(params.get("StartDate"), params.get("EndDate"));
			total = days * perDay;
		}
		expense.addProperty("AllowanceAmount", total);
		JsonObject answer = copy(expense, "ExpenseId", "CompanyId", "ExpenseStatus");
		answer.addProperty("AllowanceAllowed", days > 0 ? "1" : "0");
		answer.addProperty("Days", Integer.toString(days));
		answer.addProperty("TotalAllowanceAmount", total);
		return answer;
	}

	/** Days from the start to the end date, both counted, from the dates as the app sends them. */
	private static int days(String start, String end) {
		if (start == null || end == null) {
			return 0;
		}
		return (int) (epochDay(end) - epochDay(start)) + 1;
	}

	private static long epochDay(String date) {
		Matcher m = US_DATE.matcher(date);
		if (!m.find()) {
			throw new IllegalArgumentException("Not a date: " + date);
		}
		return java.time.LocalDate.of(2000 + Integer.parseInt(m.group(3)) % 100, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))).toEpochDay();
	}

	private JsonObject expenseCode(JsonObject expense, String code, String type) {
		for (JsonElement e : data.getAsJsonArray("TripTracker.ExpenseCode")) {
			JsonObject c = e.getAsJsonObject();
			if (c.get("Code").getAsString().equals(code) && c.get("ExpenseType").getAsString().equals(type)
					&& c.get("ExpenseRule").getAsString().equals(expense.get("ExpenseRule").getAsString())) {
				return c;
			}
		}
		return null;
	}

	private JsonObject find(String list, String field, String value) {
		for (JsonElement e : data.getAsJsonArray(list)) {
			if (matches(e.getAsJsonObject(), field, value)) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private JsonObject document(String name) {
		return name == null ? null : find("TripTracker.Document", "Name", name);
	}

	private static double number(String value) {
		return value == null ? 0 : Double.parseDouble(value);
	}

	private static JsonObject copy(JsonObject from, String... fields) {
		JsonObject to = new JsonObject();
		for (String field : fields) {
			if (from.has(field)) {
				to.add(field, from.get(field));
			}
		}
		return to;
	}

	private static JsonObject error(String message) {
		JsonObject error = new JsonObject();
		error.addProperty("Status", "ERROR");
		error.addProperty("Message", message);
		JsonObject record = new JsonObject();
		record.add("CloudError", error);
		return record;
	}

	private static JsonArray one(JsonObject record) {
		JsonArray array = new JsonArray();
		array.add(record);
		return array;
	}
}
