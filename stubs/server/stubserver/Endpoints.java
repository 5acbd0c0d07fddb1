/*
 * Stand-in server for the outside services the app talks to (test-only, not part of the app):
 * the list of endpoints, in the order they are tried.
 *
 * URL scheme. The server listens on 127.0.0.1:18089. Its own URLs (http://localhost:18089/...,
 * reached directly, never through the proxy) are: /config/<name>.json (stubs/data/<name>.json, the
 * app's json_url is /config/app.json), /img/<name>.png[?w=&h=] (stubs/data/img/<name>.png or a
 * generated picture), /ads/banner.png?id=, /ads/click?id=, /ads/pixel?id=&ownid= (the ad strip),
 * /stub/ping; and, for the feeds that the sample configs name (added by later endpoints), one
 * prefix per service: /rss/<feed>.xml, /twitter/1.1/statuses/user_timeline.json?screen_name=..,
 * /flickr/services/rest/?method=flickr.photosets.getPhotos&photoset_id=..,
 * /picasa/data/feed/api/user/<user>/albumid/<album>?kind=photo, /youtube/feeds/api/users/<user>/
 * uploads?v=2, /vimeo/api/v2/<user>/videos.json, /itunes/lookup?id=..&entity=song,
 * /soundcloud/users/<id>/tracks.json?client_id=.., /web/<page>.html, /pdf/<name>.pdf,
 * /live/<channel>.m3u8. The fixed outside hosts that the app's code names keep their real host and
 * path and reach this same server through the JVM proxy settings (http as absolute-URI proxy
 * requests, https as CONNECT tunnels with the stand-in certificate): www.mobaloo.com/campaigns/
 * getadv.php, api.twitter.com/oauth2/token, graph.facebook.com/oauth/access_token (and later
 * graph.facebook.com/<id>/feed, search.twitter.com/search.json, www.googleapis.com/plus/v1/...,
 * instagram.com/tags/<tag>/feed/recent.rss, api.twitpic.com/2/..., player.vimeo.com/video/<id>,
 * img.youtube.com/vi/<id>/..., farm*.staticflickr.com/..., *.cloudfront.net/photos/...,
 * docs.google.com/gview). Endpoints match on (Request.host, Request.path); anything unmatched
 * gets 404. To add a service: write one Endpoint class and add one line below.
 */
package stubserver;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Endpoints {

	private Endpoints() {}

	public static final List<Endpoint> ALL = Collections.unmodifiableList(Arrays.<Endpoint>asList(
			new ConfigEndpoint(),
			new ImageEndpoint(),
			new AdEndpoint(),
			new TwitterTokenEndpoint(),
			new FacebookTokenEndpoint(),
			new RssEndpoint(),
			new WebEndpoint(),
			new PdfEndpoint(),
			new TwitterEndpoint(),
			new FacebookFeedEndpoint(),
			new GplusEndpoint(),
			new ItunesEndpoint(),
			new SoundCloudEndpoint(),
			new FlickrEndpoint(),
			new PicasaEndpoint(),
			new InstagramEndpoint(),
			new TwitpicEndpoint(),
			new YoutubeEndpoint(),
			new VimeoEndpoint()
	));
}
