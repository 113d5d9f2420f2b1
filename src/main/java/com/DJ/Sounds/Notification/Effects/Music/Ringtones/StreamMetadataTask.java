package com.DJ.Sounds.Notification.Effects.Music.Ringtones;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads the SHOUTcast v1 status page (7.html) of a live stream. Executed with the stream's URL;
 * the page is asked from the same host and port.
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // SHOUTcast v1 answers with the stream itself unless the client looks like a browser
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The page is decoded as UTF-8.
            return parse(out.toString("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Disconnecting in finally frees the connection whether reading succeeded or not.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Parses a 7.html page, whose body is
     * "currentListeners,streamStatus,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle".
     * The song title may itself hold commas.
     * @param html the page
     * @return the metadata, or {@code null} when the page does not have that form
     */
    static TrackMetadata parse(String html) {
        // The tags are searched case-insensitively; the title is cut from the original text, so it
        // keeps its case.
        String lowerCase = html.toLowerCase(Locale.US);
        int start = lowerCase.indexOf("<body>");
        int end = lowerCase.indexOf("</body>");
        // end < start also covers a missing "</body>", where end is -1.
        if (start < 0 || end < start) {
            return null;
        }
        // Limit 7 keeps commas in the title: "3,1,10,100,5,128,Artist, Song" gives the title
        // "Artist, Song".
        String[] fields = html.substring(start + "<body>".length(), end).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        TrackMetadata metadata = new TrackMetadata();
        try {
            // Any number field that does not parse makes the whole page invalid.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.title = fields[6].trim();
        return metadata;
    }
}
