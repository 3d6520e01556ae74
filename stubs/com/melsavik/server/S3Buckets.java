// Part of the replacement of the app's own server (AppServer): the S3 buckets of documents and student pictures.
package com.melsavik.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The S3 calls the AWS SDK's client and TransferUtility make for AWSUtil, path-style
 * (/bucket/key): list a bucket (ListObjects), PUT, GET (whole or a byte range), HEAD and DELETE an
 * object, and the multipart upload of large files (initiate, upload a part, complete, abort). Objects
 * are kept by bucket and key, the parts of an upload by its id. No signature is checked (no credentials ship).
 */
final class S3Buckets {

    /** A stored object. */
    private static final class S3Object {
        final byte[] content;
        final String etag;
        final Date modified = new Date();

        S3Object(byte[] content) {
            this.content = content;
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
                    hex.append(String.format("%02x", b));
                }
                this.etag = "\"" + hex + "\"";
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private final Map<String, TreeMap<String, S3Object>> buckets = new HashMap<>();
    private final Map<String, TreeMap<Integer, S3Object>> uploads = new HashMap<>();

    /** The content stored under the key in any bucket, or null. */
    byte[] find(String key) {
        for (TreeMap<String, S3Object> bucket : buckets.values()) {
            if (bucket.containsKey(key)) {
                return bucket.get(key).content;
            }
        }
        return null;
    }

    private static AppServer.Answer xml(int status, String xml) {
        return new AppServer.Answer(status, "application/xml",
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static AppServer.Answer error(int status, String code) {
        return xml(status, "<Error><Code>" + code + "</Code><Message>" + code + "</Message></Error>");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String format(String pattern, Date date) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    AppServer.Answer handle(HttpExchange exchange, String path, Map<String, String> query, byte[] body) {
        String method = exchange.getRequestMethod();
        int slash = path.indexOf('/', 1);
        // A bucket never made before is created on first use, where S3 answers 404 NoSuchBucket.
        TreeMap<String, S3Object> bucket = buckets.computeIfAbsent(slash < 0 ? path.substring(1) : path.substring(1, slash), b -> new TreeMap<>());
        String key = slash < 0 ? "" : path.substring(slash + 1);
        if (key.isEmpty()) {
            // Only listing is served on a bucket itself; any other method gets 501 NotImplemented.
            return method.equals("GET") ? list(bucket, query) : error(501, "NotImplemented");
        }
        String uploadId = query.get("uploadId");
        if (uploadId != null && !uploads.containsKey(uploadId)) {
            return error(404, "NoSuchUpload");
        }
        if (method.equals("POST") && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new TreeMap<>());
            return xml(200, "<InitiateMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>"
                    + escape(path.substring(1, slash)) + "</Bucket><Key>" + escape(key) + "</Key><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>");
        }
        if (method.equals("POST") && uploadId != null) {
            // CompleteMultipartUpload: the object is the listed parts, joined in the order of their numbers.
            TreeMap<Integer, S3Object> listed = new TreeMap<>();
            // Only the part numbers are read. The listed ETags are not checked and any order is
            // accepted, whereas S3 answers InvalidPart or InvalidPartOrder.
            Matcher part = Pattern.compile("<PartNumber>(\\d+)</PartNumber>").matcher(new String(body, StandardCharsets.UTF_8));
            while (part.find()) {
                int number = Integer.parseInt(part.group(1));
                if (!uploads.get(uploadId).containsKey(number)) {
                    return error(400, "InvalidPart");
                }
                listed.put(number, uploads.get(uploadId).get(number));
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            for (S3Object object : listed.values()) {
                joined.writeBytes(object.content);
            }
            // The ETag is the MD5 of the joined content, not the S3 multipart form, which is the
            // digest of the parts' digests plus a dash and the part count.
            S3Object object = new S3Object(joined.toByteArray());
            bucket.put(key, object);
            uploads.remove(uploadId);
            return xml(200, "<CompleteMultipartUploadResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Bucket>"
                    + escape(path.substring(1, slash)) + "</Bucket><Key>" + escape(key) + "</Key><ETag>" + escape(object.etag)
                    + "</ETag></CompleteMultipartUploadResult>");
        }
        if (method.equals("PUT")) {
            S3Object object = new S3Object(exchange.getRequestHeaders().containsKey("x-amz-decoded-content-length") ? unchunk(body) : body);
            if (uploadId != null) {
                uploads.get(uploadId).put(Integer.parseInt(query.get("partNumber")), object);
            } else {
                bucket.put(key, object);
            }
            exchange.getResponseHeaders().set("ETag", object.etag);
            return new AppServer.Answer(200, "application/xml", new byte[0]);
        }
        if (method.equals("DELETE")) {
            if (uploadId != null) {
                uploads.remove(uploadId);
            } else {
                bucket.remove(key);
            }
            return new AppServer.Answer(204, "application/xml", new byte[0]);
        }
        S3Object object = bucket.get(key);
        if (object == null) {
            return error(404, "NoSuchKey");
        }
        exchange.getResponseHeaders().set("ETag", object.etag);
        exchange.getResponseHeaders().set("Last-Modified", format("EEE, dd MMM yyyy HH:mm:ss 'GMT'", object.modified));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (method.equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.content.length));
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && object.content.length > 0) {
            // Only bytes=from-to and bytes=from- are read. S3 also takes a suffix range such as
            // bytes=-500 and answers 416 past the end.
            String[] bounds = range.substring(6).split("-", 2);
            int from = Integer.parseInt(bounds[0]);
            int to = bounds[1].isEmpty() ? object.content.length - 1 : Math.min(Integer.parseInt(bounds[1]), object.content.length - 1);
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + object.content.length);
            byte[] part = new byte[Math.max(0, to - from + 1)];
            System.arraycopy(object.content, from, part, 0, part.length);
            return new AppServer.Answer(206, "application/octet-stream", part);
        }
        return new AppServer.Answer(200, "application/octet-stream", object.content);
    }

    /** ListObjects: the keys under the prefix after the marker, up to max-keys. */
    private static AppServer.Answer list(TreeMap<String, S3Object> bucket, Map<String, String> query) {
        String prefix = query.getOrDefault("prefix", "");
        String marker = query.getOrDefault("marker", "");
        // Any max-keys is used as given, while S3 returns at most 1000 keys a page.
        int maxKeys = query.containsKey("max-keys") ? Integer.parseInt(query.get("max-keys")) : 1000;
        boolean urlEncoded = "url".equals(query.get("encoding-type"));
        StringBuilder contents = new StringBuilder();
        int count = 0;
        boolean truncated = false;
        for (Map.Entry<String, S3Object> entry : bucket.tailMap(marker, false).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            String key = urlEncoded ? URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) : escape(entry.getKey());
            contents.append("<Contents><Key>").append(key).append("</Key><LastModified>")
                    .append(format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", entry.getValue().modified)).append("</LastModified><ETag>")
                    .append(escape(entry.getValue().etag)).append("</ETag><Size>").append(entry.getValue().content.length)
                    .append("</Size><StorageClass>STANDARD</StorageClass></Contents>");
        }
        // The Name is left empty and delimiters are ignored, so no CommonPrefixes come back,
        // unlike S3.
        return xml(200, "<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"><Name></Name><Prefix>"
                + escape(prefix) + "</Prefix><Marker>" + escape(marker) + "</Marker><MaxKeys>" + maxKeys
                + "</MaxKeys>" + (urlEncoded ? "<EncodingType>url</EncodingType>" : "") + "<IsTruncated>" + truncated
                + "</IsTruncated>" + contents + "</ListBucketResult>");
    }

    /** The data of an aws-chunked body: chunks of "hex-size;chunk-signature=...\r\n", data, "\r\n", until size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }
}
