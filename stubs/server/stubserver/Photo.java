package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import stubserver.StandInServer.Req;
import stubserver.StandInServer.Resp;
import stubserver.Store.Album;
import stubserver.Store.Picture;
import stubserver.Store.User;

/** Photo host (/interface/simple) and the image URLs it and the journal service hand out. */
final class Photo {
	private final Store s;
	private final Map<Integer, byte[]> userpics = new HashMap<>();

	Photo(Store s) {
		this.s = s;
	}

	private static Resp xml(String inner) {
		return Resp.of(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><FBResponse>" + inner + "</FBResponse>");
	}

	private static Resp error(int code, String msg) {
		return xml("<Error code=\"" + code + "\">" + StandInServer.esc(msg) + "</Error>");
	}

	Resp handle(Req r) {
		String mode = String.valueOf(r.header("x-fb-mode"));
		User u = s.user(r.header("x-fb-user"));
		if (u == null || u.community()) return error(100, "Invalid user");
		if (mode.equals("GetChallenge"))
			return xml("<GetChallengeResponse><Challenge>" + s.challenge() + "</Challenge></GetChallengeResponse>");
		String[] auth = String.valueOf(r.header("x-fb-auth")).split(":");
		if (auth.length < 3 || !auth[0].equals("crp")
				|| !s.checkChallenge(u, String.join(":", Arrays.copyOfRange(auth, 1, auth.length - 1)), auth[auth.length - 1]))
			return error(101, "Invalid authentication");
		switch (mode) {
		case "Login": {
			long used = s.used(u);
			return xml("<LoginResponse><Quota><Total>" + s.quota + "</Total><Used>" + used + "</Used><Remaining>"
					+ Math.max(0, s.quota - used) + "</Remaining></Quota></LoginResponse>");
		}
		case "GetGals": {
			StringBuilder b = new StringBuilder("<GetGalsResponse>");
			for (Album a : s.albums)
				if (a.owner == u) b.append("<Gal id=\"").append(a.id).append("\"><Name>").append(StandInServer.esc(a.name)).append("</Name></Gal>");
			return xml(b.append("</GetGalsResponse>").toString());
		}
		case "UploadPic": {
			if (r.body.length == 0) return error(212, "No image data");
			if (s.used(u) + r.body.length > s.quota) return error(401, "Quota exceeded");
			String gal = r.header("x-fb-uploadpic.gallery.0.galname");
			s.album(u, gal == null || gal.isEmpty() ? "Unsorted" : gal);
			Picture p = s.picture(u, r.body);
			return xml("<UploadPicResponse><URL>" + s.pictureUrl(p) + "</URL></UploadPicResponse>");
		}
		default:
			return error(200, "Unknown mode: " + mode);
		}
	}

	/** GET of a userpic (/{picid}/{userid}) or an uploaded picture (/pic/{id}.ext); null for other paths. */
	Resp image(Req r) {
		Matcher m = Pattern.compile("/(\\d+)/(\\d+)").matcher(r.path);
		if (m.matches()) {
			User u = s.userById(Long.parseLong(m.group(2)));
			int pic = Integer.parseInt(m.group(1));
			if (u == null || !u.pics.contains(pic)) return null;
			return Resp.of(200, "image/png", userpics.computeIfAbsent(pic, k -> png(k, u.name)));
		}
		m = Pattern.compile("/pic/(\\d+)(\\.\\w+)?").matcher(r.path);
		if (m.matches())
			for (Picture p : s.pictures)
				if (p.id == Integer.parseInt(m.group(1))) return Resp.of(200, "image/" + (p.type.equals("jpg") ? "jpeg" : p.type), p.data);
		return null;
	}

	/** A 100x100 square in a colour of its own with the first letter of the name. */
	private static byte[] png(int seed, String name) {
		try {
			BufferedImage img = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.setColor(Color.getHSBColor((seed * 0.137f) % 1f, 0.55f, 0.8f));
			g.fillRect(0, 0, 100, 100);
			g.setColor(Color.WHITE);
			g.fillOval(30, 30, 40, 40);
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The first file part (one with a filename) of a multipart body; empty when there is none. */
	static byte[] upload(Req r) {
		String ct = String.valueOf(r.header("content-type"));
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
		if (!ct.startsWith("multipart/") || !b.find()) return new byte[0];
		String body = new String(r.body, StandardCharsets.ISO_8859_1);
		for (String part : body.split("--" + Pattern.quote(b.group(1)))) {
			int h = part.indexOf("\r\n\r\n");
			if (h < 0) continue;
			String head = part.substring(0, h).toLowerCase();
			if (!head.contains("filename=")) continue;
			String data = part.substring(h + 4);
			if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
			return data.getBytes(StandardCharsets.ISO_8859_1);
		}
		return new byte[0];
	}
}
