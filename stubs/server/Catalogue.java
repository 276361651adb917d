/*
 * Stand-in for the app's server, written for local runs and tests: reads catalogue.xml (sources,
 * channels, shows, episodes, documents, accounts) into a small tree with look-ups by slug.
 */
package server;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.xml.sax.InputSource;

final class Catalogue {
	static final String ZENVERIA = "__zenveria__";

	/** One element of the catalogue: its tag, attributes in file order, children and owner source. */
	static final class Node {
		final String tag;
		final Map<String, String> a = new LinkedHashMap<String, String>();
		final List<Node> kids = new ArrayList<Node>();
		String text = "";
		Node parent;
		String source;

		Node(String tag) {
			this.tag = tag;
		}

		String get(String key) {
			return a.get(key);
		}

		String get(String key, String def) {
			String v = a.get(key);
			return v == null ? def : v;
		}

		boolean is(String key) {
			return "true".equalsIgnoreCase(a.get(key));
		}

		String slug() {
			return a.get("slug");
		}

		Node child(String tag) {
			for (Node k : kids)
				if (k.tag.equals(tag))
					return k;
			return null;
		}
	}

	final Map<String, Node> sources = new LinkedHashMap<String, Node>();
	final Map<String, Node> shows = new LinkedHashMap<String, Node>();
	/** Episodes and documents by slug. */
	final Map<String, Node> items = new LinkedHashMap<String, Node>();
	/** Channels by source + "/" + slug. */
	final Map<String, Node> channels = new LinkedHashMap<String, Node>();
	final Map<String, Node> accounts = new LinkedHashMap<String, Node>();
	/** Item slug to the first channel of its own source that holds it (channelSlug in search). */
	final Map<String, String> homeChannel = new HashMap<String, String>();
	/** Paths (under the base URL) of the generated files the catalogue names. */
	final Set<String> files = new HashSet<String>();

	static Catalogue load(File file, String base) throws IOException {
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", base);
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(text))).getDocumentElement();
		} catch (Exception e) {
			throw new IOException("cannot read " + file + ": " + e, e);
		}
		Catalogue c = new Catalogue();
		Node top = convert(root, null);
		for (Node n : top.kids) {
			if (n.tag.equals("account")) {
				c.accounts.put(n.get("name"), n);
			} else if (n.tag.equals("source")) {
				c.sources.put(n.slug(), n);
				c.index(n, n.slug(), base);
			}
		}
		for (Node ch : c.channels.values())
			for (Node it : c.includes(ch))
				if (ch.source.equals(it.source) && !c.homeChannel.containsKey(it.slug()))
					c.homeChannel.put(it.slug(), ch.slug());
		return c;
	}

	private static Node convert(Element e, Node parent) {
		Node n = new Node(e.getTagName());
		n.parent = parent;
		NamedNodeMap atts = e.getAttributes();
		for (int i = 0; i < atts.getLength(); i++)
			n.a.put(atts.item(i).getNodeName(), atts.item(i).getNodeValue());
		for (org.w3c.dom.Node k = e.getFirstChild(); k != null; k = k.getNextSibling()) {
			if (k instanceof Element)
				n.kids.add(convert((Element) k, n));
		}
		n.text = e.getTextContent().trim();
		return n;
	}

	private void index(Node n, String source, String base) {
		n.source = source;
		for (String v : n.a.values()) {
			if (v.startsWith(base + "/redirect/"))
				files.add(v.substring(base.length() + "/redirect".length()));
			else if (v.startsWith(base + "/media/") || v.startsWith(base + "/images/"))
				files.add(v.substring(base.length()));
		}
		if (n.tag.equals("show"))
			shows.put(n.slug(), n);
		else if (n.tag.equals("episode") || n.tag.equals("document"))
			items.put(n.slug(), n);
		else if (n.tag.equals("channel"))
			channels.put(source + "/" + n.slug(), n);
		for (Node k : n.kids)
			index(k, source, base);
	}

	/** The show an episode belongs to, or null. */
	Node showOf(Node item) {
		return item.parent != null && item.parent.tag.equals("show") ? item.parent : null;
	}

	/** A show's episodes, newest first. */
	List<Node> episodesOf(Node show) {
		List<Node> eps = new ArrayList<Node>();
		for (Node k : show.kids)
			if (k.tag.equals("episode"))
				eps.add(k);
		eps.sort(NEWEST_FIRST);
		return eps;
	}

	static final Comparator<Node> NEWEST_FIRST = new Comparator<Node>() {
		public int compare(Node x, Node y) {
			return y.get("published", "").compareTo(x.get("published", ""));
		}
	};

	/** "video", "audio" or "document". */
	String kind(Node n) {
		if (n.tag.equals("document"))
			return "document";
		String mt = n.get("mediaType");
		if (mt == null && showOf(n) != null)
			mt = showOf(n).get("mediaType");
		return "Video".equalsIgnoreCase(mt) ? "video" : "audio";
	}

	/** Sub-channels of a source (its root) or of a channel. */
	List<Node> subChannels(Node container) {
		List<Node> list = new ArrayList<Node>();
		for (Node k : container.kids)
			if (k.tag.equals("channel"))
				list.add(k);
		return list;
	}

	/** Episodes and documents a source root or channel holds; a show counts as all its episodes. */
	List<Node> includes(Node container) {
		Set<Node> list = new LinkedHashSet<Node>();
		for (Node k : container.kids) {
			if (!k.tag.equals("include"))
				continue;
			String ref = k.get("ref");
			if (shows.containsKey(ref))
				list.addAll(episodesOf(shows.get(ref)));
			else if (items.containsKey(ref))
				list.add(items.get(ref));
			else
				throw new IllegalStateException("catalogue: unknown include ref " + ref);
		}
		return new ArrayList<Node>(list);
	}

	/** Channel slug reported for an item (search, episode info). */
	String channelOf(Node item) {
		String ch = homeChannel.get(item.slug());
		if (ch != null)
			return ch;
		for (Node c : channels.values())
			if (includes(c).contains(item))
				return c.slug();
		return "__root__";
	}

	List<String> bindings(Node source) {
		List<String> list = new ArrayList<String>();
		for (String b : source.get("bindings", "").split(","))
			if (b.trim().length() > 0)
				list.add(b.trim());
		return list;
	}

	boolean accountAllowed(Node account, String source) {
		List<String> list = Arrays.asList(account.get("sources", "*").split(","));
		return list.contains("*") || list.contains(source);
	}

	/** Whether bound users of this account on this source log in with a PIN. */
	boolean needsPin(String source, String accountName) {
		Node s = sources.get(source);
		Node a = accounts.get(accountName);
		return s != null && a != null && a.get("pin") != null && bindings(s).contains("UsernamePasswordPin");
	}
}
