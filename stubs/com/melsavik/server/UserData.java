// Part of the replacement of the app's own server (AppServer): one user's synchronized data.
package com.melsavik.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The rows one user synchronized, by type (the path after /sync/) and guid, each stamped with the
 * user's counter when it was posted; the students' picture keys; and the archived groups. The
 * counter goes up at each /sync/mid and each posting of picture keys, so a device that asks for the
 * rows changed after the counter of its last sync gets what other devices posted since.
 */
final class UserData {

    /** The entity names of the counters the app reads at /sync/start, as SynchronizationCounters names them. */
    private static final String[] COUNTERS = {"colorRange", "columnValue", "columnConfig", "conditionalValue", "event",
            "file", "fileRelation", "group", "groupLesson", "holiday", "label", "markType", "markTypeValue", "note",
            "planning", "planningSection", "planningSectionActivity", "planningUnit", "rubric", "rubricColumn",
            "rubricMark", "rubricRow", "rubricValue", "seat", "seatingPlan", "student", "studentGroup", "tab",
            "valueRange", "columnValueExt", "skillGroup", "skill", "standardGroup", "standard", "standardSkill",
            "groupSkill", "groupStandard", "columnConfigSkill", "columnConfigStandard", "rubricRowSkill",
            "rubricRowStandard", "workGroup", "workGroupStudentGroup", "studentExternal", "groupExternal",
            "studentGroupExternal", "columnConfigExternal", "folder"};

    /** A stored row and the counter it was stamped with. */
    private static final class Row {
        final JsonObject json;
        long counter;

        Row(JsonObject json, long counter) {
            this.json = json;
            this.counter = counter;
        }
    }

    private final Map<String, Map<String, Row>> rows = new HashMap<>();
    private final Map<String, Row> pictures = new LinkedHashMap<>();
    private final Set<String> archived = new LinkedHashSet<>();
    private long counter;

    /** The path of an entity's calls: its name in lower case and plural ("groupLesson" is "grouplessons"). */
    private static String path(String entity) {
        String name = entity.toLowerCase();
        boolean consonantY = name.endsWith("y") && "aeiou".indexOf(name.charAt(name.length() - 2)) < 0;
        return consonantY ? name.substring(0, name.length() - 1) + "ies" : name + "s";
    }

    private Map<String, Row> rows(String type) {
        return rows.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private static long number(String value, long otherwise) {
        try {
            return Long.parseLong(value);
        } catch (RuntimeException e) {
            return otherwise;
        }
    }

    /** The rows of the type changed after the counter, in the order they were stamped. */
    private static List<JsonObject> changedAfter(Map<String, Row> rows, long after) {
        List<Row> changed = new ArrayList<>();
        for (Row row : rows.values()) {
            if (row.counter > after) {
                changed.add(row);
            }
        }
        changed.sort((a, b) -> Long.compare(a.counter, b.counter));
        List<JsonObject> list = new ArrayList<>();
        for (Row row : changed) {
            list.add(row.json);
        }
        return list;
    }

    private JsonArray guids(String type) {
        JsonArray guids = new JsonArray();
        rows(type).keySet().forEach(guids::add);
        return guids;
    }

    private static JsonArray array(List<? extends JsonElement> elements) {
        JsonArray array = new JsonArray();
        elements.forEach(array::add);
        return array;
    }

    private JsonObject counter() {
        JsonObject counter = new JsonObject();
        counter.addProperty("counter", String.valueOf(this.counter));
        counter.addProperty("pictures_counter", String.valueOf(this.counter));
        return counter;
    }

    /** Answers the /sync/ and /groups/ calls of this user (parts: the path's segments). */
    AppServer.Answer handle(String method, String[] parts, Map<String, String> query, String body, String userGuid, S3Buckets buckets) {
        String route = method + " " + String.join("/", parts);
        long after = number(query.get("counter"), -1);
        switch (route) {
            case "POST sync/start":
            case "POST sync/counters":
                JsonElement last = JsonParser.parseString(body).getAsJsonObject().get("counter_lastupdate");
                return AppServer.Answer.ok(counters(last == null || last.isJsonNull() ? -1 : number(last.getAsString(), -1)));
            case "POST sync/mid":
                counter++;
                return AppServer.Answer.ok(counter());
            case "POST sync/end":
            case "POST groups/lastopened":
                for (JsonElement group : route.endsWith("lastopened") ? JsonParser.parseString(body).getAsJsonArray() : new JsonArray()) {
                    Row row = rows("groups").get(group.getAsJsonObject().get("guid").getAsString());
                    if (row != null && group.getAsJsonObject().has("last_opened")) {
                        row.json.add("last_opened", group.getAsJsonObject().get("last_opened"));
                    }
                }
                return AppServer.Answer.ok(new JsonObject());
            case "GET sync/list":
                JsonArray list = new JsonArray();
                list.add(counter());
                return AppServer.Answer.ok(list);
            case "GET sync/studentpictures":
                return AppServer.Answer.ok(array(changedAfter(pictures, after)));
            case "POST sync/studentpictures":
                counter++;
                for (JsonElement picture : JsonParser.parseString(body).getAsJsonArray()) {
                    pictures.put(picture.getAsJsonObject().get("guid").getAsString(), new Row(picture.getAsJsonObject(), counter));
                }
                return AppServer.Answer.ok(new JsonObject());
            case "GET sync/studentpictures/zip":
                return new AppServer.Answer(200, "application/zip", zip(query.getOrDefault("guids", "").split(";"), buckets));
            case "POST groups/archive":
            case "POST groups/unarchive":
                JsonArray done = new JsonArray();
                for (JsonElement group : JsonParser.parseString(body).getAsJsonArray()) {
                    String guid = group.getAsJsonObject().get("guid").getAsString();
                    if (route.endsWith("unarchive") ? archived.remove(guid) : rows("groups").containsKey(guid) && archived.add(guid)) {
                        done.add(group);
                    }
                }
                return AppServer.Answer.ok(done);
            default:
                break;
        }
        if (parts[0].equals("groups") && parts.length == 3) {
            Row group = rows("groups").get(parts[1]);
            if (group == null) {
                return AppServer.Answer.error(route.endsWith("cloudarchive") ? 400 : 403, 0, "not a group of this user");
            }
            if (parts[2].equals("cloudarchive")) {
                // Archived to the cloud: the group leaves the devices at their next sync.
                group.json.addProperty("status", 2);
                group.counter = ++counter;
                return AppServer.Answer.ok(new JsonObject());
            }
            JsonObject owner = new JsonObject();
            owner.addProperty("guid", userGuid);
            owner.addProperty("owner", true);
            JsonArray users = new JsonArray();
            users.add(owner);
            return AppServer.Answer.ok(users);
        }
        if (parts[0].equals("sync") && parts.length == 2 && method.equals("GET")) {
            List<JsonObject> changed = changedAfter(rows(parts[1]), after);
            int size = (int) number(query.get("page_size"), Integer.MAX_VALUE);
            int from = (int) Math.min(changed.size(), number(query.get("page"), 0) * size);
            return AppServer.Answer.ok(array(changed.subList(from, Math.min(changed.size(), from + size))));
        }
        if (parts[0].equals("sync") && parts.length == 2 && method.equals("POST")) {
            long stamp = number(query.get("counter"), counter);
            for (JsonElement element : JsonParser.parseString(body).getAsJsonArray()) {
                JsonObject row = element.getAsJsonObject();
                // The device's own row id and change counters mean nothing to other devices.
                row.remove("id");
                row.remove("counter_lastupdate");
                row.remove("counter_picture_lastupdate");
                rows(parts[1]).remove(row.get("guid").getAsString());
                rows(parts[1]).put(row.get("guid").getAsString(), new Row(row, stamp));
            }
            return AppServer.Answer.ok(new JsonObject());
        }
        return AppServer.Answer.error(404, 0, "not found");
    }

    /** What /sync/start answers: how many rows of each type changed after the device's counter, and what it may keep. */
    private JsonObject counters(long after) {
        JsonObject counters = new JsonObject();
        for (String entity : COUNTERS) {
            counters.addProperty(entity, changedAfter(rows(path(entity)), after).size());
        }
        JsonObject data = new JsonObject();
        data.add("groups", guids("groups"));
        data.add("markTypes", guids("marktypes"));
        data.add("rubrics", guids("rubrics"));
        data.add("files", guids("files"));
        data.add("skillGroups", guids("skillgroups"));
        data.add("standardGroups", guids("standardgroups"));
        JsonArray archivedGroups = new JsonArray();
        archived.forEach(archivedGroups::add);
        data.add("archivedGroups", archivedGroups);
        JsonObject answer = new JsonObject();
        answer.add("counters", counters);
        answer.add("data", data);
        answer.addProperty("counter_lastupdate", String.valueOf(counter));
        answer.addProperty("status", 1);
        return answer;
    }

    /** A zip of the stored pictures of the students, each named by the student's guid. */
    private byte[] zip(String[] studentGuids, S3Buckets buckets) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String guid : studentGuids) {
                Row picture = pictures.get(guid);
                byte[] content = picture == null || !picture.json.has("sync_picture") ? null
                        : buckets.find(picture.json.get("sync_picture").getAsString());
                if (content != null) {
                    zip.putNextEntry(new ZipEntry(guid + ".jpg"));
                    zip.write(content);
                    zip.closeEntry();
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
