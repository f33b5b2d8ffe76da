/*
 * Client for the app's message and tag endpoints, built on BaseAPI, that turns JSON replies into
 * ContentValues rows and fills local tables. Each public query sends a request against the baseUrl
 * field and passes the reply through responseAnalyzer. On a urlRedirect result the query calls
 * itself again, so a persisted redirect or a fallback to the core API is retried with the new base
 * URL. The methodLoopCount field is shared by all methods of one instance and caps these retries,
 * and most query methods zero it when they finish. getBaseData chains the list calls to rebuild
 * the tag-type, message and relation tables.
 */
package app.anonimo.utils.api;

import android.content.ContentValues;
import android.content.Context;

import app.anonimo.adapters.db.BaseMessageDb;
import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.adapters.db.TagTypeDb;
import app.anonimo.models.Response;
import app.anonimo.utils.BaseProperties;
import app.anonimo.utils.BaseUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataAPI extends BaseAPI {
    /**
     * Base URL for every request. It starts as the configured actual API and is replaced, and
     * persisted, whenever responseAnalyzer redirects or falls back to the core API.
     */
    private String baseUrl;
    /**
     * Counts responseAnalyzer passes since the last reset. It is instance state, so all calls on
     * one DataAPI share it.
     */
    private int methodLoopCount = 0;

    public DataAPI(Context context) {
        super(context);
        baseUrl = new ConfigurationDb(context).getConfigurationFromDb().getActualApi();
    }

    /**
     * Classifies a Response and tells the caller whether to retry. Each pass counts one. While
     * fewer than three passes have run, a valid redirect or any failure switches baseUrl and
     * returns a Response coded urlRedirect, which callers answer by calling themselves again. A
     * fourth pass without a reset returns null. Starting from zero, a failing call therefore makes
     * at most four requests: passes one to three ask for a retry and pass four stops it.
     */
    public Response responseAnalyzer(Response response) {
        if (methodLoopCount < 3) {
            methodLoopCount += 1;
            if (response.getResponseCode() != null) {
                // A 350 reply counts as a redirect only if its trimmed body is a URL that
                // isAcceptedRedirect allows. A rejected body falls to the last branch and resets
                // to the core API.
                if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect) &&
                        response.getResponseData() != null && response.getResponseData().length() > 0 &&
                        isAcceptedRedirect(response.getResponseData().trim())) {
                    String redirectedUrl = response.getResponseData().trim();
                    // Adds a trailing slash so endpoint names append as path segments: a body
                    // ending in /api becomes /api/, and baseUrl plus ping gives /api/ping rather
                    // than /apiping. The trimmed body is non-empty here because isAcceptedRedirect
                    // rejects an empty string.
                    if (!redirectedUrl.substring(redirectedUrl.length() - 1).equalsIgnoreCase("/")) {
                        redirectedUrl += "/";
                    }
                    ContentValues actualApi = new ContentValues();
                    actualApi.put("actual_url", redirectedUrl);
                    // Persists the new URL as actual_url so DataAPI instances created later start
                    // from it.
                    new ConfigurationDb(context).updateConfiguration(actualApi);
                    baseUrl = redirectedUrl;
                    return response;
                } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.connectionError)) {
                    ConfigurationDb configurationDb = new ConfigurationDb(context);
                    ContentValues actualApi = new ContentValues();
                    actualApi.put("actual_url", configurationDb.getConfigurationFromDb().getCoreApi());
                    configurationDb.updateConfiguration(actualApi);
                    baseUrl = configurationDb.getConfigurationFromDb().getCoreApi();
                    response.setResponseCode(BaseAPI.urlRedirect);
                    response.setResponseData(baseUrl);
                    return response;
                } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                        response.getResponseData() != null && response.getResponseData().length() > 0) {
                    methodLoopCount = 0;
                    return response;
                } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.pageBreak)) {
                    methodLoopCount = 0;
                    return null;
                } else {
                    ConfigurationDb configurationDb = new ConfigurationDb(context);
                    ContentValues actualApi = new ContentValues();
                    actualApi.put("actual_url", configurationDb.getConfigurationFromDb().getCoreApi());
                    configurationDb.updateConfiguration(actualApi);
                    baseUrl = configurationDb.getConfigurationFromDb().getCoreApi();
                    response.setResponseCode(BaseAPI.urlRedirect);
                    response.setResponseData(baseUrl);
                    return response;
                }
            } else {
                // A Response with no code, as left when the connection could not be built, is
                // handled like a connection error.
                ConfigurationDb configurationDb = new ConfigurationDb(context);
                ContentValues actualApi = new ContentValues();
                actualApi.put("actual_url", configurationDb.getConfigurationFromDb().getCoreApi());
                configurationDb.updateConfiguration(actualApi);
                baseUrl = configurationDb.getConfigurationFromDb().getCoreApi();
                response.setResponseCode(BaseAPI.urlRedirect);
                response.setResponseData(baseUrl);
                return response;
            }
        }
        return null;
    }

    /**
     * Accepts only http or https URLs with a non-empty host, and refuses a switch from https to
     * http. With an https base URL an http redirect returns false, while from an http base either
     * scheme passes. Anything the URL constructor cannot parse, including an empty string, is
     * rejected.
     */
    private boolean isAcceptedRedirect(String url) {
        try {
            URL target = new URL(url);
            String protocol = target.getProtocol();
            if (!"https".equalsIgnoreCase(protocol) && !"http".equalsIgnoreCase(protocol)) {
                return false;
            }
            if (target.getHost() == null || target.getHost().isEmpty()) {
                return false;
            }
            return !(baseUrl != null && baseUrl.trim().toLowerCase().startsWith("https:")
                    && !"https".equalsIgnoreCase(protocol));
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Reports the app version with a GET whose result is ignored. The reply skips
     * responseAnalyzer, so no retry or redirect happens here.
     */
    public void updateVersion(String token) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("version=0.3.0");
        sendGetQuery(baseUrl, "app/update-version", token, parameters);
    }

    /**
     * Gets a token in two steps: a ping GET whose JSON carries a salt, then a POST to
     * auth/jwt-token with the Android ID and its encryption under that salt. The POST is not
     * passed through responseAnalyzer. Salt and token are stored in configuration before the token
     * is returned. A redirect from the ping retries the whole method, and any failure returns
     * null.
     */
    public String getToken() {
        BaseUtils baseUtils = new BaseUtils(context);
        Response response = sendGetQuery(baseUrl, "ping");
        response = responseAnalyzer(response);
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseData());
                    String salt = String.valueOf(jsonObject.get("salt"));
                    ArrayList<String> parameters = new ArrayList<>();
                    parameters.add("{\"token1\":\"" + baseUtils.getAndroidId() + "\",\"token2\":\"" +
                            BaseUtils.encrypt(salt, baseUtils.getAndroidId()).trim() + "\"}");
                    response = sendPostQuery(baseUrl, "auth/jwt-token", null, parameters);
                    String data = "";
                    if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError)) {
                        data = response.getResponseData();
                    }
                    // Drops the first character and the last two of the reply body to get the
                    // token. If the POST failed, data stays empty and substring throws. The catch
                    // then leaves the method to reset the counter and return null, so nothing is
                    // stored.
                    String token = data.substring(1, data.length() - 2);
                    ContentValues saltAndToken = new ContentValues();
                    saltAndToken.put("salt", salt);
                    saltAndToken.put("token", token);
                    new ConfigurationDb(context).updateConfiguration(saltAndToken);
                    methodLoopCount = 0;
                    return token;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return getToken();
            }
        }
        methodLoopCount = 0;
        return null;
    }

    /**
     * Posts one tag for a message relation as a JSON object. JSONObject.quote escapes the tag
     * name, while both ids are written as quoted strings. Returns the raw reply body on success,
     * and null when responseAnalyzer gives up or the reply is neither success nor redirect.
     */
    public String sendMessageTag(String token, int relationId, String tagName, String tagTypeId) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("{\"tag_name\":" + JSONObject.quote(tagName) + ",\"message_relation_id\":\"" +
                relationId + "\",\"tag_type_id\":\"" + tagTypeId + "\"}");
        Response response = sendPostQuery(baseUrl, "message-tag/add", token, parameters);
        response = responseAnalyzer(response);
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    methodLoopCount = 0;
                    return response.getResponseData();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return sendMessageTag(token, relationId, tagName, tagTypeId);
            }
        }
        return null;
    }

    /**
     * Returns one row per tag type, with type_id and type_name taken from the id and name fields
     * of the JSON array. Gives null when the request finally fails. If an element lacks a field,
     * the list comes back partly filled, since it exists before the loop and the exception is
     * caught.
     */
    public ArrayList<ContentValues> getTagTypeList(String token) {
        Response response = sendGetQuery(baseUrl, "tag/type-list", token);
        response = responseAnalyzer(response);
        ArrayList<ContentValues> tag_type_list = null;
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponseData());
                    tag_type_list = new ArrayList<>();
                    for (int l = 0; l < jsonArray.length(); l++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(l);
                        ContentValues tagType = new ContentValues();
                        tagType.put("type_id", String.valueOf(jsonObject.get("id")));
                        tagType.put("type_name", String.valueOf(jsonObject.get("name")));
                        tag_type_list.add(tagType);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return getTagTypeList(token);
            }
        }
        methodLoopCount = 0;
        return tag_type_list;
    }

    /**
     * Lists the messages of one tag type. Each row keeps the JSON id, stores the content field
     * under the name key, and is stamped with the requested typeId rather than a value read from
     * the reply.
     */
    public ArrayList<ContentValues> getMessageList(String token, String typeId) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("tag_type_id=" + typeId);
        Response response = sendGetQuery(baseUrl, "message/list", token, parameters);
        response = responseAnalyzer(response);
        ArrayList<ContentValues> messages_list = null;
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponseData());
                    messages_list = new ArrayList<>();

                    for (int l = 0; l < jsonArray.length(); l++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(l);
                        ContentValues message = new ContentValues();
                        message.put("id", String.valueOf(jsonObject.get("id")));
                        message.put("name", String.valueOf(jsonObject.get("content")));
                        message.put("tag_type_id", typeId);
                        messages_list.add(message);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return getMessageList(token, typeId);
            }
        }
        methodLoopCount = 0;
        return messages_list;
    }

    /**
     * Lists the message relations of one tag type. Each row holds the relation id and the ids of
     * the nested message and relation_message objects. A missing nested object throws, which ends
     * the loop and keeps the rows built so far.
     */
    public ArrayList<ContentValues> getMessageRelationList(String token, String typeId) {
        ArrayList<String> parameters = new ArrayList<>();
        parameters.add("tag_type_id=" + typeId);
        Response response = sendGetQuery(baseUrl, "message/relation-list", token, parameters);
        response = responseAnalyzer(response);
        ArrayList<ContentValues> relation_list = null;
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    JSONArray jsonArray = new JSONArray(response.getResponseData());
                    relation_list = new ArrayList<>();
                    for (int l = 0; l < jsonArray.length(); l++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(l);
                        ContentValues messageRelation = new ContentValues();
                        messageRelation.put("relation_id", String.valueOf(jsonObject.get("id")));
                        JSONObject baseMessage = jsonObject.getJSONObject("message");
                        JSONObject relatedMessage = jsonObject.getJSONObject("relation_message");
                        messageRelation.put("base_message_id", String.valueOf(baseMessage.get("id")));
                        messageRelation.put("related_message_id", String.valueOf(relatedMessage.get("id")));
                        relation_list.add(messageRelation);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return getMessageRelationList(token, typeId);
            }
        }
        methodLoopCount = 0;
        return relation_list;
    }

    /**
     * Fetches tag postings filtered by an optional list of tag names and a start date. Returns
     * rows of uppercased tag name, relation id and creation date. As a side effect it can move the
     * stored last_message_date forward, using the first returned item only.
     */
    public ArrayList<ContentValues> getMessageTagList(String token,
                                                      String[] tagsForFilter,
                                                      String lastMessageDate) {
        // Joins the quoted names with commas. Tags a and b give "a","b", which is later wrapped in
        // square brackets as a JSON array.
        String tagName_query = "";
        if (tagsForFilter != null && tagsForFilter.length > 0) {
            int i = 0;
            for (String aTagsForFilter : tagsForFilter) {
                tagName_query += JSONObject.quote(aTagsForFilter);
                if (i < tagsForFilter.length - 1) {
                    tagName_query += ",";
                }
                i++;
            }
        }
        ArrayList<String> parameters = new ArrayList<>();
        // The body always asks for page 1 with MESSAGES_LIMIT items from lastMessageDate. With
        // tags a and b it ends ,"tag_name":["a","b"]}; without tags the object closes right after
        // start_date.
        String queryString = "{\"page\":\"1\",\"per_page\":\"" +
                BaseProperties.MESSAGES_LIMIT + "\",\"start_date\":\"" +
                lastMessageDate + "\"";
        if (tagName_query != null && tagName_query.length() > 0) {
            queryString += ",\"tag_name\":[" + tagName_query + "]}";
        } else {
            queryString += "}";
        }
        parameters.add(queryString);
        Response response = sendPostQuery(baseUrl, "message-tag/list", token, parameters);
        response = responseAnalyzer(response);
        ArrayList<ContentValues> message_tag_list = null;
        if (response != null) {
            if (response.getResponseCode().equalsIgnoreCase(BaseAPI.noError) &&
                    response.getResponseData() != null) {
                try {
                    JSONObject resObject = new JSONObject(response.getResponseData());
                    JSONArray jsonArray = resObject.getJSONArray("list");
                    message_tag_list = new ArrayList<>();
                    for (int l = 0; l < jsonArray.length(); l++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(l);
                        JSONObject relatedMessageObject = jsonObject.getJSONObject("message_relation");
                        JSONObject tagNameObject = jsonObject.getJSONObject("tag");
                        ContentValues messageTag = new ContentValues();
                        messageTag.put("watched_tag_name", String.valueOf(tagNameObject.get("name")).toUpperCase());
                        messageTag.put("message_relation_id", String.valueOf(relatedMessageObject.get("id")));
                        messageTag.put("send_date", String.valueOf(jsonObject.get("create_date")));
                        if (l == 0) {
                            ConfigurationDb configurationDb = new ConfigurationDb(context);
                            SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            try {
                                // Stores the item's create_date when it is later than the saved
                                // last_message_date. If either value fails to parse in yyyy-MM-dd
                                // HH:mm:ss form, the catch stores it anyway.
                                if (SDF.parse(String.valueOf(jsonObject.get("create_date")))
                                        .after(SDF.parse(configurationDb.getConfigurationFromDb()
                                                .getLastMessageDate()))) {
                                    ContentValues data = new ContentValues();
                                    data.put("last_message_date",
                                            String.valueOf(jsonObject.get("create_date")));
                                    configurationDb.updateConfiguration(data);
                                }
                            } catch (Exception e) {
                                ContentValues data = new ContentValues();
                                data.put("last_message_date",
                                        String.valueOf(jsonObject.get("create_date")));
                                configurationDb.updateConfiguration(data);
                            }
                        }
                        message_tag_list.add(messageTag);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (response.getResponseCode().equalsIgnoreCase(BaseAPI.urlRedirect)) {
                return getMessageTagList(token, tagsForFilter, lastMessageDate);
            }
        }
        methodLoopCount = 0;
        return message_tag_list;
    }

    /**
     * Rebuilds the local tag-type, message and relation tables from the server, using the token
     * held by BaseUtils. Nothing is dropped unless the tag-type list arrives non-empty. After the
     * drop, each tag type is inserted and followed by its messages and relations. A type whose
     * message or relation request fails adds no rows for that part, and each list call resets the
     * shared counter, so one type's retries do not limit the next.
     */
    public void getBaseData() {
        String token = new BaseUtils(context).getToken();
        if (token != null) {
            ArrayList<ContentValues> tag_type_list = getTagTypeList(token);
            if (tag_type_list != null && tag_type_list.size() > 0) {
                TagTypeDb tagTypeDb = new TagTypeDb(context);
                tagTypeDb.drop("tag_type");
                BaseMessageDb messageDb = new BaseMessageDb(context);
                messageDb.drop("base_message");
                messageDb.drop("base_message_relation");
                for (ContentValues tagType : tag_type_list) {
                    tagTypeDb.add("tag_type", tagType);
                    ArrayList<ContentValues> message_list = getMessageList(token,
                            tagType.getAsString("type_id"));
                    if (message_list != null && message_list.size() > 0) {
                        for (ContentValues message : message_list) {
                            messageDb.add("base_message", message);
                        }
                    }
                    ArrayList<ContentValues> message_relation_list = getMessageRelationList(token,
                            tagType.getAsString("type_id"));
                    if (message_relation_list != null && message_relation_list.size() > 0) {
                        for (ContentValues message_relation : message_relation_list) {
                            messageDb.add("base_message_relation", message_relation);
                        }
                    }
                }
            }
        }
    }
}
