// Stands in for the agents app's backend (this is NOT the real server). A small HTTP server on the
// JDK's com.sun.net.httpserver that serves, on 127.0.0.1 under /api/, the endpoints the app calls
// (see shared/API.md). State lives in memory, seeded from stubs/server/seed.txt (or -Dstub.data).
// The payment gateway is not rebuilt: every payment ends unpaid on a "fail" page.
package stubserver;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubserver.Json.obj;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class StubServer {
    static final String JSON = "application/json; charset=utf-8", HTML = "text/html; charset=utf-8";
    static final BigDecimal ZERO = BigDecimal.ZERO;

    static class Agent { String code, shortName, name, unit, addr, email, regMobile, loginMobile, password, env; String[] access; }
    static class Product { String gid, code, name, uom, grp; BigDecimal rate; List<String> shifts, offers; }
    static class Row { String agent, descn, grp, gid; LocalDate date; BigDecimal cr, dr; }
    static class Bill { String agent, no, name, qty, gid, type; LocalDate date; BigDecimal amt; }
    static class Invoice { String gid, agent, no; LocalDate date; List<String[]> lines = new ArrayList<>(); } // name, qty, rate, gst
    /** A cart line (agent set) or an order line. */
    static class Line { String id, agent, shift; Product p; long qty; BigDecimal rate; LocalDate date; }
    static class Indent { String gid, agent, remarks; LocalDate date; boolean cancelled; List<Line> lines = new ArrayList<>(); }
    static class Payment { String agent, time, id, amount, code, status, ref; }
    static class Reply {
        final int status; final String type, location; final byte[] body;
        Reply(int status, String type, byte[] body, String location) {
            this.status = status; this.type = type; this.body = body; this.location = location;
        }
        Reply(int status, String type, String body, String location) { this(status, type, body.getBytes(UTF_8), location); }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final SecureRandom rnd = new SecureRandom();
    private int seq = 90000;
    private byte[] png;
    private final Map<String, String> settings = new HashMap<>(), groups = new LinkedHashMap<>();
    private final Map<String, Agent> agents = new LinkedHashMap<>();
    private final Map<String, Product> products = new LinkedHashMap<>(); // by prod_code
    private final List<Row> ledger = new ArrayList<>();
    private final List<Bill> bills = new ArrayList<>();
    private final Map<String, Invoice> invoices = new LinkedHashMap<>();
    private final Map<String, Indent> indents = new LinkedHashMap<>();
    private final List<Line> cart = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final Map<String, String> tokens = new HashMap<>(), payKeys = new HashMap<>(); // -> agent code
    private final Map<String, String[]> otps = new HashMap<>(); // agent code -> {mobile, otp}

    private StubServer(int port) throws IOException {
        load(System.getProperty("stub.data", "stubs/server/seed.txt"));
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port() + "/api/"; }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The newest OTP issued for the agent and not yet used by changepassword, or null. */
    public synchronized String lastOtp(String agentcode) {
        String[] o = otps.get(agentcode);
        return o == null ? null : o[1];
    }

    public static void main(String[] args) {
        StubServer s = start(Integer.getInteger("stub.port", 8080));
        System.out.println("Stand-in backend at " + s.baseUrl());
    }

    // ---- seed ----

    private void load(String file) throws IOException {
        for (String ln : Files.readAllLines(Paths.get(file), UTF_8)) {
            if (ln.trim().isEmpty() || ln.startsWith("#")) continue;
            String[] f = ln.split("\\|", -1);
            switch (f[0]) {
                case "setting": settings.put(f[1], f[2]); break;
                case "agent": {
                    Agent a = new Agent();
                    a.code = f[1]; a.shortName = f[2]; a.name = f[3]; a.unit = f[4]; a.addr = f[5]; a.email = f[6];
                    a.regMobile = f[7]; a.loginMobile = f[8]; a.password = f[9].isEmpty() ? null : f[9]; a.env = f[10];
                    a.access = Arrays.copyOfRange(f, 11, 15);
                    agents.put(a.code, a);
                    break;
                }
                case "group": groups.put(f[1], f[2]); break;
                case "product": {
                    Product p = new Product();
                    p.gid = f[1]; p.code = f[2]; p.name = f[3]; p.rate = new BigDecimal(f[4]); p.uom = f[5]; p.grp = f[6];
                    p.shifts = Arrays.asList(f[7].split(","));
                    p.offers = f[8].isEmpty() ? new ArrayList<>() : Arrays.asList(f[8].split(";"));
                    products.put(p.code, p);
                    break;
                }
                case "ledger": ledger.add(row(f[1], day(f[2]), f[3], new BigDecimal(f[4]), new BigDecimal(f[5]), f[6], "0")); break;
                case "receipt": {
                    BigDecimal amt = new BigDecimal(f[5]);
                    ledger.add(row(f[1], day(f[2]), f[6], ZERO, amt, "0", f[3]));
                    bills.add(bill(f[1], day(f[2]), f[4], f[6], "0", amt, f[3], "receipt"));
                    break;
                }
                case "invoice": {
                    Invoice v = new Invoice();
                    v.gid = f[1]; v.agent = f[2]; v.date = day(f[3]); v.no = f[4];
                    invoices.put(v.gid, v);
                    break;
                }
                case "invline": invoices.get(f[1]).lines.add(Arrays.copyOfRange(f, 2, 6)); break;
                case "indent": {
                    Indent i = new Indent();
                    i.gid = f[1]; i.agent = f[2]; i.date = day(f[3]); i.remarks = f[4];
                    indents.put(i.gid, i);
                    break;
                }
                case "indline": {
                    Line l = line(null, products.get(f[3]), Long.parseLong(f[4]), day(f[5]), f[6]);
                    l.id = f[1];
                    indents.get(f[2]).lines.add(l);
                    break;
                }
                case "cart": cart.add(line(f[1], products.get(f[2]), Long.parseLong(f[3]), day(f[4]), f[5])); break;
                case "payment": {
                    Payment y = new Payment();
                    y.agent = f[1]; y.time = day(f[2]) + " " + f[3]; y.id = f[4]; y.amount = f[5]; y.code = f[6]; y.status = f[7]; y.ref = f[8];
                    payments.add(y);
                    break;
                }
                default: throw new IllegalArgumentException("seed line: " + ln);
            }
        }
        for (Invoice v : invoices.values()) { // invoices post to the ledger (grp 4) and show in bills
            BigDecimal tot = ZERO;
            long qty = 0;
            for (String[] l : v.lines) {
                tot = tot.add(lineTotal(l));
                qty += Long.parseLong(l[1]);
            }
            String name = v.lines.get(0)[0] + (v.lines.size() > 1 ? " and " + (v.lines.size() - 1) + " more" : "");
            ledger.add(row(v.agent, v.date, "Invoice " + v.no, tot, ZERO, "4", v.gid));
            bills.add(bill(v.agent, v.date, v.no, name, String.valueOf(qty), tot, v.gid, "invoice"));
        }
        ledger.sort((a, b) -> a.date.compareTo(b.date));
        bills.sort((a, b) -> a.date.compareTo(b.date));
    }

    private static LocalDate day(String offset) { return LocalDate.now().plusDays(Integer.parseInt(offset.trim())); }

    private static Row row(String agent, LocalDate d, String descn, BigDecimal cr, BigDecimal dr, String grp, String gid) {
        Row r = new Row();
        r.agent = agent; r.date = d; r.descn = descn; r.cr = cr; r.dr = dr; r.grp = grp; r.gid = gid;
        return r;
    }

    private static Bill bill(String agent, LocalDate d, String no, String name, String qty, BigDecimal amt, String gid, String type) {
        Bill b = new Bill();
        b.agent = agent; b.date = d; b.no = no; b.name = name; b.qty = qty; b.amt = amt; b.gid = gid; b.type = type;
        return b;
    }

    private Line line(String agent, Product p, long qty, LocalDate d, String shift) {
        Line l = new Line();
        l.id = next(); l.agent = agent; l.p = p; l.qty = qty; l.rate = p.rate; l.date = d; l.shift = shift;
        return l;
    }

    private static BigDecimal lineTotal(String[] l) { // qty * rate * (1 + gst/100)
        BigDecimal gst = l[3].isEmpty() ? ZERO : new BigDecimal(l[3]);
        return new BigDecimal(l[1]).multiply(new BigDecimal(l[2])).multiply(BigDecimal.ONE.add(gst.movePointLeft(2)));
    }

    // ---- HTTP ----

    private void handle(HttpExchange x) throws IOException {
        Reply r;
        try {
            Map<String, String> p = form(x.getRequestURI().getRawQuery(), new HashMap<>());
            InputStream in = x.getRequestBody();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
            form(new String(buf.toByteArray(), UTF_8), p);
            Object o;
            synchronized (this) {
                o = route(x.getRequestURI().getPath(), p, x);
            }
            r = o instanceof Reply ? (Reply) o : new Reply(200, JSON, Json.write(o), null);
        } catch (RuntimeException e) {
            r = new Reply(500, JSON, Json.write(obj("error", String.valueOf(e))), null);
        }
        byte[] body = r.body;
        x.getResponseHeaders().set("Content-Type", r.type);
        if (r.location != null) x.getResponseHeaders().set("Location", r.location);
        x.sendResponseHeaders(r.status, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private static Map<String, String> form(String s, Map<String, String> m) {
        if (s == null || s.isEmpty()) return m;
        try {
            for (String kv : s.split("&")) {
                int i = kv.indexOf('=');
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return m;
    }

    private byte[] png() {
        if (png == null) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, 0x2985EC);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            png = out.toByteArray();
        }
        return png;
    }

    private Object route(String path, Map<String, String> p, HttpExchange x) {
        if (path.equals("/images/p.png")) return new Reply(200, "image/png", png(), null);
        if (!path.startsWith("/api/")) return new Reply(404, JSON, "{\"error\":\"Not found\"}", null);
        String ep = path.substring(5);
        switch (ep) { // no Authorization needed
            case "login": {
                for (Agent g : agents.values())
                    if (g.loginMobile.equals(p.get("login_mobile")) && g.password != null && g.password.equals(p.get("password"))) {
                        String t = hex(20);
                        tokens.put(t, g.code);
                        return obj("access_token", t, "refresh_token", hex(20), "environment", g.env);
                    }
                return new Reply(401, JSON, Json.write(obj("error", "Invalid login mobile or password")), null);
            }
            case "signup": {
                Agent g = agents.get(p.get("agentcode"));
                if (g == null || !g.regMobile.equals(p.get("registered_mobile")))
                    return err("Agent code and registered mobile number do not match");
                boolean forgot = "1".equals(p.get("forgotpassword"));
                if (!forgot && g.password != null) return obj("alreadyregistered", "You are already registered. Please login");
                if (forgot && g.password == null) return err("You are not registered yet. Please register first");
                String otp = String.format("%06d", rnd.nextInt(1000000));
                otps.put(g.code, new String[] {g.regMobile, otp});
                System.out.println("[stub SMS] OTP for agent " + g.code + " (" + g.regMobile + "): " + otp);
                return obj("success", "OTP sent", "environment", g.env);
            }
            case "validateotp": {
                String otp = otpOf(p);
                return otp != null ? obj("success", "OTP verified", "otp", otp) : err("Invalid OTP");
            }
            case "changepassword": {
                Agent g = agents.get(p.get("agentcode"));
                if (otpOf(p) == null) return err("Invalid OTP");
                String pw = p.get("password");
                if (pw == null || pw.isEmpty() || !pw.equals(p.get("password_confirmation"))) return err("Passwords do not match");
                g.password = pw;
                otps.remove(g.code);
                return obj("success", "Password set. Please login");
            }
            case "initiatepayment": { // the gateway step: always unpaid
                String code = payKeys.remove(p.get("key"));
                if (code != null) {
                    Payment y = new Payment();
                    BigDecimal amt = num(p.get("amount"));
                    y.agent = code; y.id = "MA" + next(); y.amount = m(amt == null ? ZERO : amt); y.code = "0"; y.ref = "NA";
                    y.status = "Payment failed (gateway not available)";
                    y.time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                    payments.add(y);
                }
                return new Reply(302, HTML, "", "http://127.0.0.1:" + port() + "/api/paymentresult/fail");
            }
            case "paymentresult/fail":
                return page("Payment failed", "<h3>Transaction failed</h3><p>The payment gateway is not available; nothing was charged.</p>");
            default:
        }
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
        Agent a = agents.get(tokens.get(token));
        if (a == null) return new Reply(401, JSON, "{\"error\":\"Unauthenticated\"}", null);
        switch (ep) {
            case "logout":
                tokens.remove(token);
                return obj("success", "Logged out");
            case "user":
                return obj("appaccess", obj("use", a.access[0], "view", a.access[1], "indent", a.access[2], "payment", a.access[3]));
            case "settings":
                return obj("maxallowedsupplydate", settings.get("maxallowedsupplydate"), "gateway1referer", settings.get("gateway1referer"),
                        "shiftcodetext", obj("1", settings.get("shift1"), "2", settings.get("shift2")));
            case "myprofile":
                return obj("agent_code", a.code, "agent_name", a.name, "billingaddress", nul(a.addr), "lgin_email", nul(a.email),
                        "unit_id", a.unit, "short_name", a.shortName, "login_mobile", a.loginMobile);
            case "changeauthpassword": {
                if (!a.password.equals(p.get("existingpassword"))) return obj("invalidexistingpassword", "Existing password is wrong");
                String pw = p.get("password");
                if (pw == null || pw.isEmpty() || !pw.equals(p.get("password_confirmation"))) return err("Passwords do not match");
                a.password = pw;
                return obj("success", "Password changed");
            }
            case "myledger": return ledger(a, p.get("p_sdate"), p.get("p_edate"));
            case "bills": {
                List<Object> out = new ArrayList<>();
                for (Bill b : bills)
                    if (b.agent.equals(a.code) && in(b.date, p.get("p_sdate"), p.get("p_edate")))
                        out.add(obj("inv_date", b.date.toString(), "inv_no", b.no, "prod_name", b.name, "inv_qty", b.qty,
                                "ret_qty", "0", "net_amt", m(b.amt), "gid", b.gid, "type", b.type));
                return out;
            }
            case "invoicedetails": {
                Invoice v = invoices.get(p.get("gid"));
                List<Object> out = new ArrayList<>();
                if (v != null && v.agent.equals(a.code))
                    for (String[] l : v.lines)
                        out.add(obj("prod_name", l[0], "qty", l[1], "basic_rate", l[2], "gst_per", nul(l[3]), "tot_amt", m(lineTotal(l))));
                return out;
            }
            case "transactionhistory": {
                List<Object> out = new ArrayList<>();
                payments.sort((u, v) -> u.time.compareTo(v.time));
                for (Payment y : payments)
                    if (y.agent.equals(a.code) && in(LocalDate.parse(y.time.substring(0, 10)), p.get("startdate"), p.get("enddate")))
                        out.add(obj("paymentorderid", y.id, "paymentamount", y.amount, "transactionstatus", y.status,
                                "tr_date", y.time, "bank_reference", y.ref, "statuscode", y.code));
                return obj("transactions", out);
            }
            case "paymentform": {
                String key = hex(16), amount = "";
                payKeys.put(key, a.code);
                BigDecimal bal = num(p.get("balance"));
                if (bal != null && bal.signum() > 0) amount = m(bal);
                return page("Pay", "<h3>Pay to the dairy</h3><p>Agent " + a.code + " - " + a.name + "</p>"
                        + "<form method=\"post\" action=\"initiatepayment\"><input type=\"hidden\" name=\"key\" value=\"" + key + "\">"
                        + "<p><label>Amount (Rs) <input name=\"amount\" id=\"amount\" value=\"" + amount + "\"></label></p>"
                        + "<p><button type=\"submit\" id=\"paynow\">Pay now</button></p></form>");
            }
            case "products": {
                String key = p.getOrDefault("searchkey", "").trim().toLowerCase(Locale.ROOT);
                List<Object> grps = new ArrayList<>(), codes = new ArrayList<>(), prods = new ArrayList<>();
                for (Map.Entry<String, String> g : groups.entrySet()) grps.add(obj("subgrp_name", g.getValue(), "subgrp_gid", g.getKey()));
                int count = 0;
                for (Line l : cart)
                    if (l.agent.equals(a.code)) {
                        count++;
                        if (l.date.toString().equals(p.get("supplydate")) && !codes.contains(l.p.code)) codes.add(l.p.code);
                    }
                for (Product r : products.values())
                    if (r.name.toLowerCase(Locale.ROOT).contains(key) || r.code.toLowerCase(Locale.ROOT).contains(key))
                        prods.add(obj("prod_gid", r.gid, "prod_code", r.code, "prod_name", r.name, "final_rate", m(r.rate), "uom_name", r.uom,
                                "subgrp_name", groups.get(r.grp), "subgrp_gid", r.grp, "imagepath", image()));
                return obj("productsubgroups", grps, "cartproductcodes", codes, "proddefaultratetypedata", prods, "cartcount", String.valueOf(count));
            }
            case "product/details": {
                Product r = products.get(p.get("productcode"));
                if (r == null) return err("Product not found");
                return obj("productdetails", Arrays.asList(obj("final_rate", m(r.rate), "imagepath", image(), "prod_name", r.name, "uom_name", r.uom)),
                        "offers", r.offers, "allowedshifts", shifts(r));
            }
            case "addtocart": {
                Product r = products.get(p.get("productcode"));
                LocalDate d = date(p.get("supplydate"));
                long q = qty(p.get("quantity"));
                String sh = p.get("supplyshift"), e = check(r, d, q, sh);
                if (e != null) return err(e);
                for (Line l : cart)
                    if (l.agent.equals(a.code) && l.p == r && l.date.equals(d) && l.shift.equals(sh)) {
                        l.qty += q;
                        return obj("success", "Quantity added to the cart line");
                    }
                cart.add(line(a.code, r, q, d, sh));
                return obj("success", "Added to cart");
            }
            case "viewcart": {
                Map<String, Object> out = new TreeMap<>();
                List<Object> bad = new ArrayList<>();
                for (Line l : cart) {
                    if (!l.agent.equals(a.code)) continue;
                    sub(sub(sub(out, l.date.toString()), l.shift), groups.get(l.p.grp)).put(l.id, obj("productname", l.p.name,
                            "code", l.p.code, "rate", m(l.p.rate), "quantity", String.valueOf(l.qty), "cartid", l.id, "uom_name", l.p.uom));
                    Map<String, Object> c = obj("supply_date", l.date.toString(), "shift", l.shift);
                    if (!orderable(l.date) && !bad.contains(c)) bad.add(c);
                }
                if (out.isEmpty()) return obj("cartempty", "Cart is empty");
                return obj("output", out, "nonindentabledateshiftcombination", bad);
            }
            case "getcart": {
                Line l = cartLine(a, p.get("cartid"));
                if (l == null) return err("Cart item not found");
                return obj("cart", obj("prod_gid", l.p.gid, "supply_date", l.date.toString(), "supply_shift", l.shift), "allowedshifts", shifts(l.p));
            }
            case "updatecart": {
                Line l = cartLine(a, p.get("cartid"));
                if (l == null) return err("Cart item not found");
                LocalDate d = date(p.get("supplydate"));
                long q = qty(p.get("quantity"));
                String sh = p.get("supplyshift"), e = check(l.p, d, q, sh);
                if (e != null) return err(e);
                l.date = d; l.qty = q; l.shift = sh;
                return obj("success", "Cart updated");
            }
            case "deletecart":
                cart.remove(cartLine(a, p.get("cartid")));
                return obj("success", "Removed from cart");
            case "placeorder": {
                List<Line> mine = new ArrayList<>();
                for (Line l : cart) if (l.agent.equals(a.code)) mine.add(l);
                if (mine.isEmpty()) return err("Cart is empty");
                for (Line l : mine)
                    if (!orderable(l.date)) return err("Supply date " + l.date + " shift " + l.shift + " can no longer be ordered. Update your cart");
                Indent i = new Indent();
                i.gid = next(); i.agent = a.code; i.date = LocalDate.now(); i.remarks = p.getOrDefault("remarks", "");
                for (Line l : mine) i.lines.add(line(null, l.p, l.qty, l.date, l.shift));
                indents.put(i.gid, i);
                cart.removeAll(mine);
                return obj("success", "Order " + i.gid + " placed");
            }
            case "myorders": {
                List<Object> out = new ArrayList<>();
                for (Indent i : indents.values())
                    if (i.agent.equals(a.code) && !i.cancelled && in(i.date, p.get("startdate"), p.get("enddate")))
                        out.add(obj("gid", i.gid, "ind_date", i.date.toString(), "ordertotal", m(total(i))));
                return obj("myorders", out);
            }
            case "orderdetails": {
                Indent i = indent(a, p.get("gid"));
                if (i == null) return err("Order not found");
                List<Object> out = new ArrayList<>();
                for (Line l : i.lines)
                    out.add(obj("inddet_gid", l.id, "prod_code", l.p.code, "prod_name", l.p.name, "uom_name", l.p.uom,
                            "ind_qty", String.valueOf(l.qty), "rate", m(l.rate), "total", m(l.rate.multiply(BigDecimal.valueOf(l.qty))),
                            "supply_date", l.date.toString(), "supply_shift", l.shift, "remarks", nul(i.remarks)));
                return obj("orderdetails", out);
            }
            case "cancelorder": {
                Indent i = indent(a, p.get("indentgid"));
                if (i == null) return err("Order not found");
                for (Line l : i.lines) if (past(l)) return err("This order has already been supplied and cannot be cancelled");
                i.cancelled = true;
                return obj("success", "Order " + i.gid + " cancelled");
            }
            case "addproducttoorder": {
                Indent i = indent(a, p.get("indentgid"));
                if (i == null) return err("Order not found");
                Product r = null;
                for (Product c : products.values()) if (c.gid.equals(p.get("productgid"))) r = c;
                LocalDate d = date(p.get("supplydate"));
                long q = qty(p.get("quantity"));
                String sh = p.get("supplyshift"), e = check(r, d, q, sh);
                if (e != null) return err(e);
                for (Line l : i.lines)
                    if (l.p == r && l.date.equals(d) && l.shift.equals(sh)) {
                        l.qty += q;
                        return obj("success", "Quantity added to the order line");
                    }
                i.lines.add(line(null, r, q, d, sh));
                return obj("success", "Product added to the order");
            }
            case "updateorderremarks": {
                Indent i = indent(a, p.get("gid"));
                if (i == null) return err("Order not found");
                i.remarks = p.getOrDefault("remarks", "");
                return obj("success", "Remarks updated");
            }
            case "updateorderdetail":
            case "cancelorderdetail": {
                String id = p.get("indentdetailgid");
                for (Indent i : indents.values()) {
                    if (!i.agent.equals(a.code) || i.cancelled) continue;
                    for (Line l : i.lines) {
                        if (!l.id.equals(id)) continue;
                        if (past(l)) return err("This line has already been supplied and cannot be changed");
                        if (ep.equals("cancelorderdetail")) {
                            i.lines.remove(l);
                            i.cancelled = i.lines.isEmpty();
                            return obj("success", i.cancelled ? "Product removed; the order had no other products and is cancelled"
                                    : "Product removed from the order", "orderdeleted", i.cancelled ? "1" : "0");
                        }
                        LocalDate d = date(p.get("supplydate"));
                        long q = qty(p.get("quantity"));
                        String sh = p.get("supplyshift"), e = check(l.p, d, q, sh);
                        if (e != null) return err(e);
                        l.date = d; l.qty = q; l.shift = sh;
                        return obj("success", "Order line updated");
                    }
                }
                return err("Order line not found");
            }
            default:
                return new Reply(404, JSON, "{\"error\":\"Not found\"}", null);
        }
    }

    /** Row 0 opens the range; then the agent's postings in range; then the orders still pending at the end date. A range with none of these gives []. */
    private Object ledger(Agent a, String from, String to) {
        LocalDate s = date(from), e = date(to);
        if (s == null || e == null) return err("Invalid date range");
        BigDecimal bal = ZERO;
        for (Row r : ledger) if (r.agent.equals(a.code) && r.date.isBefore(s)) bal = bal.add(r.cr).subtract(r.dr);
        boolean broughtForward = bal.signum() != 0;
        List<Object> out = new ArrayList<>();
        out.add(lrow(a, s, "Opening Balance", ZERO, ZERO, bal, "1", "1", "0"));
        for (Row r : ledger)
            if (r.agent.equals(a.code) && in(r.date, from, to)) {
                bal = bal.add(r.cr).subtract(r.dr);
                out.add(lrow(a, r.date, r.descn, r.cr, r.dr, bal, "1", r.grp, r.gid));
            }
        for (Indent i : indents.values()) {
            boolean pending = false;
            for (Line l : i.lines) pending |= !l.date.isBefore(e);
            if (i.agent.equals(a.code) && !i.cancelled && !i.date.isAfter(e) && pending) {
                bal = bal.add(total(i));
                out.add(lrow(a, i.date, "Pending order " + i.gid, total(i), ZERO, bal, "2", "0", i.gid));
            }
        }
        return broughtForward || out.size() > 1 ? out : new ArrayList<>();
    }

    private static Map<String, Object> lrow(Agent a, LocalDate d, String descn, BigDecimal cr, BigDecimal dr, BigDecimal bal, String mgrp, String grp, String gid) {
        return obj("tr_date", d.toString(), "descn", descn, "cr", m(cr), "dr", m(dr), "balance", m(bal), "mgrp", mgrp, "grp", grp,
                "gid", gid, "agent_code", a.code, "agent_name", a.name);
    }

    // ---- helpers ----

    private String otpOf(Map<String, String> p) { // the pending OTP if agent, mobile and otp match
        String[] o = otps.get(p.get("agentcode"));
        return o != null && o[0].equals(p.get("registered_mobile")) && o[1].equals(p.get("otp")) ? o[1] : null;
    }

    private String check(Product r, LocalDate d, long q, String shift) {
        if (r == null) return "Product not found";
        if (q <= 0) return "Enter a valid quantity";
        if (!r.shifts.contains(shift)) return "Shift " + shift + " is not available for " + r.name;
        if (!orderable(d)) return "Supply date must be between today and " + LocalDate.now().plusDays(max());
        return null;
    }

    private int max() { return Integer.parseInt(settings.get("maxallowedsupplydate")); }

    private boolean orderable(LocalDate d) {
        LocalDate t = LocalDate.now();
        return d != null && !d.isBefore(t) && !d.isAfter(t.plusDays(max()));
    }

    private static boolean past(Line l) { return l.date.isBefore(LocalDate.now()); }

    private Line cartLine(Agent a, String id) {
        for (Line l : cart) if (l.agent.equals(a.code) && l.id.equals(id)) return l;
        return null;
    }

    private Indent indent(Agent a, String gid) {
        Indent i = indents.get(gid);
        return i != null && i.agent.equals(a.code) && !i.cancelled ? i : null;
    }

    private static BigDecimal total(Indent i) {
        BigDecimal t = ZERO;
        for (Line l : i.lines) t = t.add(l.rate.multiply(BigDecimal.valueOf(l.qty)));
        return t;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> sub(Map<String, Object> m, String k) {
        return (Map<String, Object>) m.computeIfAbsent(k, z -> new TreeMap<String, Object>());
    }

    private static List<Integer> shifts(Product r) {
        List<Integer> out = new ArrayList<>();
        for (String s : r.shifts) out.add(Integer.valueOf(s));
        return out;
    }

    private String image() { return "http://127.0.0.1:" + port() + "/images/p.png"; }

    private static Reply page(String title, String body) {
        return new Reply(200, HTML, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + title + "</title></head><body>" + body + "</body></html>", null);
    }

    private static Map<String, Object> err(String text) { return obj("error", text); }

    private static String nul(String s) { return s == null || s.isEmpty() ? null : s; }

    private static String m(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

    private static BigDecimal num(String s) {
        try {
            return new BigDecimal(s.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static long qty(String s) { return s != null && s.matches("\\d{1,9}") ? Long.parseLong(s) : 0; }

    private static LocalDate date(String s) {
        try {
            return LocalDate.parse(s);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean in(LocalDate d, String from, String to) {
        LocalDate s = date(from), e = date(to);
        return s != null && e != null && !d.isBefore(s) && !d.isAfter(e);
    }

    private String next() { return String.valueOf(++seq); }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        rnd.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte v : b) s.append(String.format("%02x", v));
        return s.toString();
    }
}
