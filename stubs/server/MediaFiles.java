/*
 * Stand-in for the app's server, written for local runs and tests: makes tiny real media files
 * (WAV tone, MP4 boxes, one-page PDF, PNG/JPEG/GIF pictures, HTML pages) from their names and
 * serves them with Content-Length and Range (206 partial content, 416 past the end).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

final class MediaFiles {
	private final Set<String> known;
	private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();
	private final List<Map<String, String>> requests = new ArrayList<Map<String, String>>();
	/** As some servers do: the whole file (200) whatever Range asks for; no Content-Length (chunked). */
	volatile boolean rangesIgnored, chunked;

	/** @param known paths the catalogue names; other paths are served only under the free prefixes */
	MediaFiles(Set<String> known) {
		this.known = known;
	}

	/** Makes every file the catalogue names, so the first request is as fast as the rest. */
	void generateAll() {
		for (String path : known)
			get(path);
	}

	/** Serves a generated file for the path; false if there is none (the caller answers 404). */
	boolean serve(HttpExchange ex, String path) throws IOException {
		Map<String, String> rec = new LinkedHashMap<String, String>();
		rec.put("path", path);
		if (ex.getRequestHeaders().getFirst("Range") != null)
			rec.put("Range", ex.getRequestHeaders().getFirst("Range"));
		synchronized (requests) {
			requests.add(rec);
		}
		boolean free = path.startsWith("/pages/") || path.startsWith("/provider/") || path.startsWith("/csassets/")
				|| path.startsWith("/banners/");
		if (!free && !known.contains(path))
			return false;
		byte[] data = get(path);
		if (data == null)
			return false;
		sendRange(ex, data, type(path));
		return true;
	}

	/** The file requests so far: "path", and "Range" when one was asked for. */
	List<Map<String, String>> requests() {
		synchronized (requests) {
			return new ArrayList<Map<String, String>>(requests);
		}
	}

	byte[] get(String path) {
		byte[] data = cache.get(path);
		if (data == null) {
			data = make(path);
			if (data != null)
				cache.put(path, data);
		}
		return data;
	}

	static String type(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".wav"))
			return "audio/x-wav";
		if (p.endsWith(".mp4"))
			return "video/mp4";
		if (p.endsWith(".pdf"))
			return "application/pdf";
		if (p.endsWith(".png"))
			return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg"))
			return "image/jpeg";
		if (p.endsWith(".gif"))
			return "image/gif";
		if (p.endsWith(".html"))
			return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	private static byte[] make(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		if (dot <= 0)
			return null;
		String base = name.substring(0, dot), ext = name.substring(dot + 1).toLowerCase();
		int h = name.hashCode() & 0x7fffffff;
		switch (ext) {
			case "wav":
				return wav(2 + h % 3, 300 + h % 500);
			case "mp4":
				// a media mode named for its bitrate (name-140k.mp4) holds 30 seconds of it
				if (base.matches(".*-\\d+k"))
					return mp4(Integer.parseInt(base.substring(base.lastIndexOf('-') + 1, base.length() - 1)) * 125 * 30);
				return mp4(24000 + h % 8000);
			case "pdf":
				return pdf(base);
			case "png":
			case "gif":
			case "jpg":
			case "jpeg":
				int size = path.startsWith("/media/") ? 320 : 96;
				// banners (banner-<width>px-...) are a fifth as high as wide
				if (base.matches("banner-\\d+px.*"))
					size = Integer.parseInt(base.substring(7, base.indexOf("px")));
				return image(h, ext.startsWith("j") ? "jpg" : ext, size, base.startsWith("banner-") ? size / 5 : size);
			case "html":
				return ("<!DOCTYPE html>\n<html><head><title>" + base + "</title></head><body><h1>" + base
						+ "</h1><p>Stand-in page of the local test server.</p></body></html>\n")
						.getBytes(StandardCharsets.UTF_8);
			default:
				return null;
		}
	}

	/** 8 kHz, 8-bit mono PCM sine tone. */
	static byte[] wav(int seconds, int freq) {
		int rate = 8000, n = rate * seconds;
		ByteArrayOutputStream out = new ByteArrayOutputStream(44 + n);
		writeAscii(out, "RIFF");
		le32(out, 36 + n);
		writeAscii(out, "WAVEfmt ");
		le32(out, 16);
		le16(out, 1); // PCM
		le16(out, 1); // mono
		le32(out, rate);
		le32(out, rate); // bytes per second
		le16(out, 1); // block align
		le16(out, 8); // bits per sample
		writeAscii(out, "data");
		le32(out, n);
		for (int i = 0; i < n; i++)
			out.write(128 + (int) (60 * Math.sin(2 * Math.PI * freq * i / rate)));
		return out.toByteArray();
	}

	/** An ISO base media file: an ftyp box and a free box filling it up to the size. */
	static byte[] mp4(int size) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		be32(out, 24);
		writeAscii(out, "ftypisom");
		be32(out, 0x200);
		writeAscii(out, "isommp41");
		be32(out, size - 24);
		writeAscii(out, "free");
		for (int i = 32; i < size; i++)
			out.write(i & 0xff);
		return out.toByteArray();
	}

	/** A one-page PDF showing the name. */
	static byte[] pdf(String title) {
		String safe = title.replaceAll("[()\\\\]", " ");
		String content = "BT /F1 18 Tf 20 100 Td (" + safe + ") Tj ET";
		String[] objs = {
				"<< /Type /Catalog /Pages 2 0 R >>",
				"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 200] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder sb = new StringBuilder("%PDF-1.4\n");
		int[] offsets = new int[objs.length];
		for (int i = 0; i < objs.length; i++) {
			offsets[i] = sb.length();
			sb.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
		}
		int xref = sb.length();
		sb.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
		for (int off : offsets)
			sb.append(String.format("%010d 00000 n \n", off));
		sb.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref)
				.append("\n%%EOF\n");
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	/** A square of one colour with a lighter disc, drawn pixel by pixel (no display needed). */
	static byte[] image(int h, String format, int width, int height) {
		int rgb = java.awt.Color.HSBtoRGB((h % 360) / 360f, 0.6f, 0.8f) & 0xffffff;
		int light = java.awt.Color.HSBtoRGB((h % 360) / 360f, 0.25f, 1f) & 0xffffff;
		BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		int cx = width / 2, cy = height / 2, r2 = (height / 3) * (height / 3);
		for (int y = 0; y < height; y++)
			for (int x = 0; x < width; x++)
				img.setRGB(x, y, (x - cx) * (x - cx) + (y - cy) * (y - cy) <= r2 ? light : rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(img, format, out);
		} catch (IOException e) {
			return null;
		}
		return out.toByteArray();
	}

	/** Answers with the whole body (200) or the asked byte range (206, or 416 past the end). */
	void sendRange(HttpExchange ex, byte[] data, String type) throws IOException {
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", type);
		h.set("Accept-Ranges", "bytes");
		int len = data.length, start = 0, end = len - 1, code = 200;
		String range = rangesIgnored ? null : ex.getRequestHeaders().getFirst("Range");
		if (range != null && range.trim().startsWith("bytes=")) {
			String spec = range.trim().substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			try {
				if (dash == 0) {
					start = Math.max(0, len - Integer.parseInt(spec.substring(1).trim()));
				} else if (dash > 0) {
					start = Integer.parseInt(spec.substring(0, dash).trim());
					String last = spec.substring(dash + 1).trim();
					if (last.length() > 0)
						end = Math.min(Integer.parseInt(last), len - 1);
				}
				code = 206;
			} catch (NumberFormatException e) {
				start = 0;
				end = len - 1;
			}
			if (code == 206 && (start >= len || start > end)) {
				h.set("Content-Range", "bytes */" + len);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			if (code == 206)
				h.set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		int count = end - start + 1;
		if ("HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, chunked ? 0 : count);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data, start, count);
		}
	}

	private static void writeAscii(ByteArrayOutputStream out, String s) {
		out.write(s.getBytes(StandardCharsets.US_ASCII), 0, s.length());
	}

	private static void le16(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	private static void le32(ByteArrayOutputStream out, int v) {
		le16(out, v & 0xffff);
		le16(out, (v >>> 16) & 0xffff);
	}

	private static void be32(ByteArrayOutputStream out, int v) {
		out.write((v >>> 24) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write(v & 0xff);
	}
}
