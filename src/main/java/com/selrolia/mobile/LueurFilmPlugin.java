/*
 * A Capacitor plugin that lays a second WebView over the bridge's WebView, shows only pages from
 * one fixed https host in it, and passes state in both directions. JavaScript calls open, close
 * and now. open checks the address on the calling thread, then on the UI thread builds, reuses or
 * rebuilds the overlay. now stores the music state, which is pushed into the page on every commit,
 * finish and show. Navigation from the page becomes "command" or "leave" events or outside
 * activities. The fields view, back, fullscreen and fullscreenDone are changed only inside
 * UI-thread tasks, and destroy undoes everything create sets up.
 */
package com.selrolia.mobile;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

@CapacitorPlugin(name = "LueurFilm")
public class LueurFilmPlugin extends Plugin {

	/**
	 * isSite compares this with equals, so only this exact host counts as the site; subdomains do
	 * not.
	 */
	private static final String HOST = "lueurtv.fr";
	/**
	 * Appended after a space to the default WebView user agent in create, so the site can tell
	 * overlay requests apart.
	 */
	private static final String UA = "LUEURApp/android";

	/**
	 * Null when no overlay exists; non-null but GONE after hide, when show can bring it back
	 * without reloading.
	 */
	@Nullable
	private WebView view;

	/**
	 * Added in create and removed in destroy; updateBack enables it only while the overlay is
	 * visible.
	 */
	@Nullable
	private OnBackPressedCallback back;

	/**
	 * Non-null together with fullscreenDone only between onShowCustomView and leaveFullscreen.
	 */
	@Nullable
	private View fullscreen;

	@Nullable
	private WebChromeClient.CustomViewCallback fullscreenDone;

	/**
	 * Replaced only when an open call carries a recognised invite state, otherwise kept from
	 * earlier calls; run again on every page commit.
	 */
	@Nullable
	private String inviteJs;

	/** Dernier état de lecture reçu de la musique : sert à mettre le film en pause
	 * au moment où la musique démarre. */
	private boolean nowPlaying;

	/**
	 * Null until the first now call, so sendNow does nothing before then.
	 */
	@Nullable
	private String nowJson;

	/**
	 * Saved on entering fullscreen and restored by leaveFullscreen.
	 */
	private int orientationBefore = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	@PluginMethod
	public void open(PluginCall call) {
		// A missing url becomes empty, which parses with no scheme and is rejected with "address".
		final String url = call.getString("url", "");
		if (!isSite(Uri.parse(url == null ? "" : url))) {
			call.reject("address");
			return;
		}
		// Null here makes openNow keep the previous invite script.
		final String invite = inviteJs(call.getString("invite", ""));
		getActivity().runOnUiThread(new FilmRunnable(this, invite, url, call, 1));
	}

	/** Ferme définitivement le film. */
	@PluginMethod
	public void close(PluginCall call) {
		getActivity().runOnUiThread(new PluginRunnable(this, call, 1));
	}

	static void closeOnUi(LueurFilmPlugin plugin, PluginCall call) {
		plugin.destroy();
		call.resolve();
	}

	static void openOnUi(LueurFilmPlugin plugin, @Nullable String invite, String url, PluginCall call) {
		plugin.openNow(invite, url, call);
	}

	/** Transmet à la page du film l'état de la lecture musicale. */
	@PluginMethod
	public void now(PluginCall call) {
		final JSObject track = call.getObject("track", null);
		// Boolean.TRUE.equals turns a null value into false.
		final boolean playing = Boolean.TRUE.equals(call.getBoolean("playing", false));
		try {
			JSONObject t = null;
			if (track != null) {
				t = new JSONObject();
				t.put("title", cut(track.getString("title"), 200));
				t.put("artist", cut(track.getString("artist"), 200));
				String a = cut(track.getString("art"), 1000);
				t.put("art", a.startsWith("https://") ? a : "");
			}
			final JSONObject n = new JSONObject();
			n.put("track", t == null ? JSONObject.NULL : t);
			n.put("playing", playing);
			// True only on a false-to-true change: stored false and now true pauses the film's
			// media, while true followed by true does not pause again.
			final boolean started = playing && !nowPlaying;
			nowJson = n.toString();
			nowPlaying = playing;
			getActivity().runOnUiThread(() -> {
				sendNow();
				if (started && view != null) view.evaluateJavascript(
					"document.querySelectorAll('video,audio').forEach(function(m){m.pause()})", null
				);
			});
		} catch (Exception ignored) {}
		// JSON errors are swallowed above, so the call always resolves.
		call.resolve();
	}

	/**
	 * Three cases: with no overlay it creates one and loads; with a hidden overlay it shows it
	 * again or rebuilds it; with a visible overlay it just loads the new url.
	 */
	private void openNow(@Nullable String invite, String url, PluginCall call) {
		if (invite != null) inviteJs = invite;

		if (view == null) {
			create();
		} else if (view.getVisibility() != View.VISIBLE) {
			/* Même film : on l'affiche tel quel et on prend seulement les nouveaux
			 * réglages si l'adresse en amène. S'il y a plus qu'un fragment à
			 * changer, ce film-là est le mauvais et on repart à neuf. */
			Uri target = Uri.parse(url);
			// A null current URL becomes "null", which never matches, so the overlay is rebuilt.
			String href = String.valueOf(view.getUrl());
			int hash = href.indexOf('#');
			String hashed = target.getEncodedFragment();
			// Both sides drop their fragment: current site/film/1#x and target
			// site/film/1#lueur-prefs=... both give site/film/1, so the film is shown as it was.
			String same = target.buildUpon().fragment(null).build().toString();
			String page = hash >= 0 ? href.substring(0, hash) : href;
			if (!same.equals(page)) {
				destroy();
				create();
			} else {
				show();
				// substring(12) drops the 12-character "lueur-prefs=" prefix; JSONObject.quote
				// keeps the rest a JavaScript string literal, and the page's try/catch absorbs bad
				// values.
				if (hashed != null && hashed.startsWith("lueur-prefs=")) view.evaluateJavascript(
					"try{window.lueurApplyPrefs&&window.lueurApplyPrefs(JSON.parse(decodeURIComponent(" +
						JSONObject.quote(hashed.substring(12)) + ")))}catch(e){}",
					null
				);
				// Resolves without loadUrl so the hidden page keeps its state.
				call.resolve();
				return;
			}
		}
		// Reached after create, or for a visible overlay, where the new url replaces the current
		// page.
		view.loadUrl(url);
		call.resolve();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void create() {
		final WebView webview = new WebView(getContext());
		webview.setBackgroundColor(0xff000000);

		WebSettings s = webview.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		// Lets site media start without a tap.
		s.setMediaPlaybackRequiresUserGesture(false);
		s.setUserAgentString(s.getUserAgentString() + " " + UA);
		s.setAllowFileAccess(false);
		s.setAllowContentAccess(false);
		CookieManager.getInstance().setAcceptCookie(true);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Subframe navigations are never intercepted.
				if (!request.isForMainFrame()) return false;
				Uri url = request.getUrl();

				// Site URLs stay in the overlay, except path /univers with a musique parameter,
				// whose value goes to JavaScript as the "command" action while the navigation is
				// cancelled.
				if (isSite(url)) {
					/* Une commande de la page destinée à la musique. */
					if ("/univers".equals(url.getPath()) && url.getQueryParameter("musique") != null) {
						JSObject d = new JSObject();
						d.put("action", url.getQueryParameter("musique"));
						notifyListeners("command", d);
						return true;
					}
					return false;
				}

				// settings=film only hides the overlay so the film survives; any other localhost
				// URL destroys it. Both emit "leave" with the full URL.
				if (isApp(url)) {
					/* Retour vers l'app : on cache le film pour les réglages, sinon on le ferme. */
					if ("film".equals(url.getQueryParameter("settings")))
						hide();
					else
						destroy();
					JSObject d = new JSObject();
					d.put("url", url.toString());
					notifyListeners("leave", d);
					return true;
				}

				// Every other URL is cancelled; https, mailto and tel go to an outside activity,
				// start failures are ignored, and other schemes are dropped.
				String scheme = url.getScheme();
				if ("https".equals(scheme) || "mailto".equals(scheme) || "tel".equals(scheme)) {
					try {
						Intent i = new Intent(Intent.ACTION_VIEW, url);
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getContext().startActivity(i);
					} catch (Exception ignored) {}
				}
				return true;
			}

			// Runs before loading finishes, so the page gets insets, music state and invite early;
			// onPageFinished sends insets and music state again.
			@Override
			public void onPageCommitVisible(WebView view, String href) {
				/* Dès que la page s'affiche, on lui renvoie les marges, la lecture
				 * en cours et l'invitation. */
				sendInsets();
				sendNow();
				sendInvite();
			}

			@Override
			public void onPageFinished(WebView view, String href) {
				sendInsets();
				sendNow();
				updateBack();
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String href, boolean reload) {
				updateBack();
			}

			@Override
			public void onPageStarted(WebView view, String href, Bitmap favicon) {
				updateBack();
			}
		});

		// Only site URLs are downloaded; the site's cookies and the page's user agent are
		// forwarded, the file goes to the public Downloads folder under a name from
		// URLUtil.guessFileName, and any failure shows a toast.
		webview.setDownloadListener((url, agent, disposition, mime, length) -> {
			Uri uri = Uri.parse(url);
			/* Seuls les téléchargements venant du site sont acceptés. */
			if (!isSite(uri)) return;
			try {
				DownloadManager.Request r = new DownloadManager.Request(uri);
				String cookie = CookieManager.getInstance().getCookie(url);
				if (cookie != null) r.addRequestHeader("Cookie", cookie);
				r.addRequestHeader("User-Agent", agent);
				r.setMimeType(mime);
				r.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				r.setDestinationInExternalPublicDir(
					Environment.DIRECTORY_DOWNLOADS,
					URLUtil.guessFileName(url, disposition, mime)
				);
				DownloadManager m = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
				m.enqueue(r);
				Toast.makeText(getContext(), "Téléchargement lancé", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(getContext(), "Téléchargement impossible", Toast.LENGTH_SHORT).show();
			}
		});

		// Exposed to page scripts as window.LueurShare.
		webview.addJavascriptInterface(new ShareInterface(this), "LueurShare");

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onShowCustomView(View v, CustomViewCallback cb) {
				// A second custom view while one is shown is turned down at once through its own
				// callback.
				if (fullscreen != null) {
					cb.onCustomViewHidden();
					return;
				}
				fullscreen = v;
				fullscreenDone = cb;
				((ViewGroup) getActivity().getWindow().getDecorView()).addView(
					v,
					new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT
					)
				);

				/* Le plein écran du film cache les barres système. */
				WindowInsetsControllerCompat bars = bars();
				bars.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
				bars.hide(WindowInsetsCompat.Type.systemBars());

				/* On ne couche l'écran que pour une vidéo au moins aussi large que haute. */
				orientationBefore = getActivity().getRequestedOrientation();
				// The script returns true when there is no video, no height yet, or width at least
				// height: 1920x1080 gives true and landscape, 1080x1920 gives false and leaves
				// orientation alone.
				if (view != null) view.evaluateJavascript(
					"(function(){var e=document.fullscreenElement||document.webkitFullscreenElement," +
					"v=e&&(e.tagName==='VIDEO'?e:e.querySelector('video'));" +
					"return !v||!v.videoHeight||v.videoWidth>=v.videoHeight})()",
					(answer) -> {
						/* Un autre plein écran a pris la place le temps du calcul. */
						if (fullscreen != v || !"true".equals(answer)) return;
						// Reached only if this same view is still the fullscreen one when the
						// answer arrives.
						getActivity().setRequestedOrientation(
							android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
						);
					}
				);
			}

			@Override
			public void onHideCustomView() {
				leaveFullscreen();
			}
		});

		// On each insets change the margins are sent again; insets are returned unchanged.
		ViewCompat.setOnApplyWindowInsetsListener(webview, (v, insets) -> {
			sendInsets();
			return insets;
		});

		((ViewGroup) getBridge().getWebView().getParent()).addView(
			webview,
			new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			)
		);

		/* Au-dessus de FaB, FaB doit disparaître des yeux comme des doigts. */
		WebView fab = getBridge().getWebView();
		// The bridge WebView is hidden from accessibility and focus while the overlay covers it;
		// releaseBelow gives both back.
		fab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		fab.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		fab.setFocusable(false);
		webview.requestFocus();

		view = webview;

		// Created enabled. Order: leave fullscreen, then go back in history, and only at the first
		// page destroy the overlay.
		back = new OnBackPressedCallback(true) {
			@Override
			public void handleOnBackPressed() {
				if (fullscreen != null) {
					leaveFullscreen();
				} else if (view != null && view.canGoBack()) {
					view.goBack();
				} else {
					destroy();
					JSObject d = new JSObject();
					// A fixed localhost URL, the same shape as the leave events from
					// shouldOverrideUrlLoading.
					d.put("url", "https://localhost/?go=music&via=back");
					notifyListeners("leave", d);
				}
			}
		};
		// Tied to the activity's lifecycle as owner.
		getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), back);
	}

	private void show() {
		// Expects view to be non-null; onResume undoes the onPause from hide.
		view.onResume();
		view.setVisibility(View.VISIBLE);
		WebView fab = getBridge().getWebView();
		fab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
		fab.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		fab.setFocusable(false);
		view.requestFocus();
		updateBack();
		sendInsets();
		sendNow();
	}

	/** Cache le film sans le détruire : il revient sans recharger. */
	private void hide() {
		if (view == null) return;
		// Fullscreen is left first so the custom view and orientation are restored before the
		// overlay is hidden.
		leaveFullscreen();
		view.evaluateJavascript(
			"document.querySelectorAll('video,audio').forEach(function(m){m.pause()})",
			null
		);
		// With the view GONE, updateBack disables the callback, so back presses go to the app
		// below.
		view.setVisibility(View.GONE);
		view.onPause();
		updateBack();
		releaseBelow();
	}

	private void destroy() {
		leaveFullscreen();

		// The callback is removed before the view goes, so back presses stop reaching it.
		OnBackPressedCallback b = back;
		if (b != null) {
			b.remove();
			back = null;
		}

		// The field is cleared before teardown, so code reading view sees null from here on; a
		// second destroy call stops here.
		WebView v = view;
		view = null;
		if (v == null) return;

		ViewGroup parent = (ViewGroup) v.getParent();
		if (parent != null) parent.removeView(v);
		v.stopLoading();
		v.destroy();
		// Focus is restored only when an overlay really existed.
		releaseBelow();
	}

	private void releaseBelow() {
		/* Rend l'accessibilité et le focus à la vue de FaB sous le film. */
		WebView fab = getBridge().getWebView();
		fab.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
		fab.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		fab.setFocusableInTouchMode(true);
		fab.requestFocus();
	}

	private void leaveFullscreen() {
		// Does nothing when not in fullscreen, so hide and destroy can always call it.
		if (fullscreen == null) return;
		((ViewGroup) getActivity().getWindow().getDecorView()).removeView(fullscreen);
		bars().show(WindowInsetsCompat.Type.systemBars());
		getActivity().setRequestedOrientation(orientationBefore);
		// fullscreen is cleared before the callback runs, so any re-entry into leaveFullscreen
		// from it returns at the first check.
		fullscreen = null;
		WebChromeClient.CustomViewCallback done = fullscreenDone;
		if (done != null) done.onCustomViewHidden();
		fullscreenDone = null;
	}

	private void updateBack() {
		// Stays disabled whenever the overlay is missing or hidden.
		if (back != null) back.setEnabled(view != null && view.getVisibility() == View.VISIBLE);
	}

	/** Contrôleur des barres système de la fenêtre. */
	private WindowInsetsControllerCompat bars() {
		// A new controller on every call; nothing is cached.
		return new WindowInsetsControllerCompat(getActivity().getWindow(), getActivity().getWindow().getDecorView());
	}

	private void sendInsets() {
		// Each inset has the decor view's padding subtracted, is clamped at zero and divided by
		// density: a top inset of 96 px with no padding at density 3.0 gives 32px.
		if (view == null) return;
		View b = getActivity().getWindow().getDecorView();
		WindowInsetsCompat w = ViewCompat.getRootWindowInsets(b);
		if (w == null) return;
		Insets sb = w.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
		float d = getActivity().getResources().getDisplayMetrics().density;
		// When ime is true the bottom inset is sent as 0px and the lueur-ime class is switched on.
		boolean ime = w.isVisible(WindowInsetsCompat.Type.ime());
		/* Le clavier flotte sur le film : le site n'a plus à connaître la barre du bas. */
		String js =
			"try{var s=document.documentElement.style;" +
			"s.setProperty('--safe-area-inset-top','" + (int) (Math.max(0, sb.top - b.getPaddingTop()) / d) + "px');" +
			"s.setProperty('--safe-area-inset-right','" + (int) (Math.max(0, sb.right - b.getPaddingRight()) / d) + "px');" +
			"s.setProperty('--safe-area-inset-bottom','" + (int) (ime ? 0 : Math.max(0, sb.bottom - b.getPaddingBottom()) / d) + "px');" +
			"s.setProperty('--safe-area-inset-left','" + (int) (Math.max(0, sb.left - b.getPaddingLeft()) / d) + "px');" +
			"document.documentElement.classList.toggle('lueur-ime'," + ime + ")}catch(e){}";
		view.evaluateJavascript(js, null);
	}

	private void sendNow() {
		WebView v = view;
		String n = nowJson;
		// Sent only while the current page is on the site; a null URL becomes "null" and fails the
		// check.
		if (v == null || n == null || !isSite(Uri.parse(String.valueOf(v.getUrl())))) return;
		v.evaluateJavascript(
			"window.__lueurMusicNow=" + n + ";window.dispatchEvent(new Event('lueur:music-now'))",
			null
		);
	}

	/** Envoie l'état de l'invitation à la page, si elle est bien celle du site. */
	private void sendInvite() {
		// Same site check as sendNow, so the localStorage script never runs on another origin.
		if (view == null || inviteJs == null) return;
		if (!isSite(Uri.parse(String.valueOf(view.getUrl())))) return;
		view.evaluateJavascript(inviteJs, null);
	}

	@Override
	public void handleOnDestroy() {
		/* L'activité meurt : ce WebView, rattaché à elle, n'a plus rien à faire ici. */
		destroy();
	}

	/**
	 * Construit le script qui reporte l'état de l'invitation Discord dans le
	 * localStorage de la page, sans revenir sur un refus ou une adhésion déjà
	 * enregistrés. Renvoie null si l'état reçu n'est pas reconnu.
	 */
	@Nullable
	private static String inviteJs(@Nullable String raw) {
		// A null or non-JSON raw value throws and gives null.
		try {
			JSONObject o = new JSONObject(raw == null ? "" : raw);
			String state = o.optString("state", "");
			long at = o.optLong("at", 0);
			// Only these three literal states reach the script, and at is spliced in as a long, so
			// only known text goes into it.
			if (!("never".equals(state) || "joined".equals(state) || "later".equals(state)))
				return null;
			// A stored never or joined is kept; a stored later is replaced only by a newer at:
			// stored later at 500 stays against 400 and is replaced by 600.
			return "try{var k='lueur_discord_invite',v=JSON.parse(localStorage.getItem(k)||'{}')||{};" +
				"if(v.state!=='never'&&v.state!=='joined'&&!(v.state==='later'&&v.at>=" + at + ")){" +
				"v.state='" + state + "';v.at=" + at + ";localStorage.setItem(k,JSON.stringify(v))}}catch(e){}";
		} catch (Exception e) {
			return null;
		}
	}

	/** Tronque une chaîne à max caractères ; null donne une chaîne vide. */
	private static String cut(@Nullable String s, int max) {
		if (s == null) return "";
		return s.length() > max ? s.substring(0, max) : s;
	}

	private static boolean isSite(Uri uri) {
		// Null-safe; port and path are not checked.
		return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost());
	}

	private static boolean isApp(Uri uri) {
		// Marks URLs that lead back to the app rather than to the site.
		return uri != null && "https".equals(uri.getScheme()) && "localhost".equals(uri.getHost());
	}

	/**
	 * Reçoit de la page une image en base64, l'écrit dans le cache de l'app et
	 * l'ouvre dans la feuille de partage d'Android via le FileProvider.
	 */
	static class ShareInterface {

		/**
		 * Gives access to the plugin's view, context and activity.
		 */
		private final LueurFilmPlugin plugin;

		public ShareInterface(LueurFilmPlugin plugin) {
			this.plugin = plugin;
		}

		@JavascriptInterface
		public void share(String base64, String name, String type) {
			// Bridge calls arrive off the UI thread; the work is posted there, where view can be
			// read.
			plugin.getActivity().runOnUiThread(new FilmRunnable(this, base64, name, type, 0));
		}

		static void saveAndShareOnUi(ShareInterface owner, String base64, String name, String type) {
			owner.saveAndShare(base64, name, type);
		}

		private void saveAndShare(String base64, String name, String type) {
			// The check runs when the task executes, so the page must still be on the site at that
			// moment.
			if (plugin.view == null || !LueurFilmPlugin.isSite(Uri.parse(String.valueOf(plugin.view.getUrl()))))
				return;
			try {
				// Bad base64 throws and falls through to the "Partage impossible" toast, as does a
				// null name.
				byte[] data = Base64.decode(base64, Base64.DEFAULT);
				File dir = new File(plugin.getContext().getCacheDir(), "partage");
				//noinspection ResultOfMethodCallIgnored
				dir.mkdirs();
				// Every character outside letters, digits, dot, underscore and dash becomes an
				// underscore: "mon image!.png" gives "mon_image_.png". A file with the same name
				// is overwritten.
				File file = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_"));
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(data);
				}
				// The authority is the package name plus ".fileprovider" and must match the app's
				// declared FileProvider.
				Uri uri = FileProvider.getUriForFile(
					plugin.getContext(),
					plugin.getContext().getPackageName() + ".fileprovider",
					file
				);
				// A null or empty type falls back to image/png; the read grant lets the chosen app
				// open the content URI.
				Intent send = new Intent(Intent.ACTION_SEND)
					.setType(type == null || type.isEmpty() ? "image/png" : type)
					.putExtra(Intent.EXTRA_STREAM, uri)
					.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				plugin.getActivity().startActivity(Intent.createChooser(send, null));
			} catch (Exception e) {
				Toast.makeText(plugin.getContext(), "Partage impossible", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
