/*
 * Builds Retrofit REST clients for the synchronization server and configures how model objects are
 * turned into JSON and back. Each public getter picks a credential style and passes it to a
 * private builder. Email and password become a Basic header. A Google or Microsoft id token
 * becomes a Bearer header. The context-only getters read whichever credentials
 * LoginAndLicenseManager holds. Every builder pairs a request interceptor with a Gson converter
 * (snake_case names plus the custom date, boolean and exclusion rules below) and an Apache HTTP
 * client from getNewHttpClient, so mContext must be set before that client is built.
 */
package com.melsavik.synchronization;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.melsavik.additio.R;
import com.melsavik.domain.Constants;
import com.melsavik.domain.LoginAndLicenseManager;
import com.melsavik.model.ColorRange;
import com.melsavik.model.ColumnConfig;
import com.melsavik.model.ColumnConfigExternal;
import com.melsavik.model.ColumnConfigSkill;
import com.melsavik.model.ColumnConfigStandard;
import com.melsavik.model.ColumnValue;
import com.melsavik.model.ColumnValueExt;
import com.melsavik.model.ConditionalValue;
import com.melsavik.model.Event;
import com.melsavik.model.File;
import com.melsavik.model.FileRelation;
import com.melsavik.model.Folder;
import com.melsavik.model.Group;
import com.melsavik.model.GroupExternal;
import com.melsavik.model.GroupLessons;
import com.melsavik.model.GroupSkill;
import com.melsavik.model.GroupStandard;
import com.melsavik.model.Label;
import com.melsavik.model.MarkType;
import com.melsavik.model.MarkTypeValue;
import com.melsavik.model.NonUTCDate;
import com.melsavik.model.Note;
import com.melsavik.model.Planning;
import com.melsavik.model.PlanningSection;
import com.melsavik.model.PlanningSectionActivity;
import com.melsavik.model.PlanningUnit;
import com.melsavik.model.Rubric;
import com.melsavik.model.RubricColumn;
import com.melsavik.model.RubricMark;
import com.melsavik.model.RubricRow;
import com.melsavik.model.RubricRowSkill;
import com.melsavik.model.RubricRowStandard;
import com.melsavik.model.RubricValue;
import com.melsavik.model.Seat;
import com.melsavik.model.SeatingPlan;
import com.melsavik.model.Skill;
import com.melsavik.model.SkillGroup;
import com.melsavik.model.Standard;
import com.melsavik.model.StandardSkill;
import com.melsavik.model.Student;
import com.melsavik.model.StudentGroup;
import com.melsavik.model.StudentGroupExternal;
import com.melsavik.model.Tab;
import com.melsavik.model.ValueRange;
import com.melsavik.model.WorkGroup;
import com.melsavik.model.WorkGroupStudentGroup;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.ApacheClient;
import retrofit.converter.GsonConverter;

public class SynchronizationManager {	

	/**
	 * Milliseconds allowed to open a connection, applied to both the pinned and the fallback
	 * client.
	 */
	public static final int CONNECTION_TIMEOUT = 20000; // 20 secs
	/**
	 * Milliseconds a socket may wait for data before the read fails; much longer than the connect
	 * timeout because one request can run for minutes.
	 */
	public static final int SOCKET_TIMEOUT = 600000; // 10 minutes
	/**
	 * Full request and response logging only in development builds; otherwise Retrofit logs
	 * nothing.
	 */
	public static final RestAdapter.LogLevel LOG_LEVEL = Constants.DEVELOPMENT_MODE ? RestAdapter.LogLevel.FULL : RestAdapter.LogLevel.NONE;			
	/**
	 * Password used to open the BKS trust store loaded from the raw certificate resource in
	 * getNewHttpClient.
	 */
	public static String TRUST_STORE_PASSWORD = "123456";

	/**
	 * Shared by every getter in this instance and overwritten on each call; getNewHttpClient reads
	 * its resources to load the trust store.
	 */
	private Context mContext;

	/**
	 * Stores the context first because the adapter builder below needs it for the certificate
	 * resource, then returns a proxy whose requests carry a Basic Authorization header.
	 */
	public Synchronization getService(Context context, String email, String password) {
        mContext = context;
        final RestAdapter restAdapter = getRestAdapterDefault(email, password);
		return restAdapter.create(Synchronization.class);
	}

    /**
     * Platform code 0 is sent after the token in the Bearer header, so the server can tell Google
     * tokens from Microsoft ones.
     */
    public Synchronization getServiceGoogle(Context context, String idToken) {
        mContext = context;
        final RestAdapter restAdapter = getRestAdapterGoogle(idToken);
        return restAdapter.create(Synchronization.class);
    }

    /**
     * Same as the Google variant but with platform code 1.
     */
    public Synchronization getServiceMicrosoft(Context context, String idToken) {
        mContext = context;
        final RestAdapter restAdapter = getRestAdapterMicrosoft(idToken);
        return restAdapter.create(Synchronization.class);
    }

    /**
     * No credentials are passed in; getRestAdapter takes them from the current login and also
     * stores the context.
     */
    public EdvoiceConnector getEdvoiceConnectorService(Context context) {
        final RestAdapter restAdapter = getRestAdapter(context);
        return restAdapter.create(EdvoiceConnector.class);
    }


    public Synchronization getServiceCrossplatform(Context context) {
        final RestAdapter restAdapter = getRestAdapter(context);
        return restAdapter.create(Synchronization.class);
    }

    public SharedStructureConnector getSharedStructureConnectorService(Context context) {
        final RestAdapter restAdapter = getRestAdapter(context);
        return restAdapter.create(SharedStructureConnector.class);
    }

    private RestAdapter getRestAdapterGoogle(String idToken) {
        return getRestAdapterPlatform(idToken, 0);
    }

    private RestAdapter getRestAdapterMicrosoft(String idToken) {
        return getRestAdapterPlatform(idToken, 1);
    }

    /**
     * Each call creates a new interceptor, Gson instance, HTTP client and adapter; nothing is
     * cached between calls.
     */
    private RestAdapter getRestAdapterPlatform(String idToken, Integer platform) {
        final ApiPlatformRequestInterceptor apiRequestInterceptor = new ApiPlatformRequestInterceptor();

        // Token and platform are set together or not at all, so whenever the interceptor adds a
        // header its platform is non-null; with a null token no Authorization header is sent.
        if(idToken!=null && platform!=null) {
            apiRequestInterceptor.setTokenId(idToken);
            apiRequestInterceptor.setPlatform(platform);
        }

        // LOWER_CASE_WITH_UNDERSCORES maps a Java field such as studentGroupId to the JSON key
        // student_group_id, in both directions.
        Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(NonUTCDate.class, new NonUTCDateSerializer())
                .registerTypeAdapter(Boolean.class, new BooleanSerializer())
                .setExclusionStrategies(new RelationsExclusionStrategy())
                .create();

        return new RestAdapter.Builder()
                .setEndpoint(BaseURLManager.getBaseURL())
                .setClient(new ApacheClient(getNewHttpClient()))
                .setRequestInterceptor(apiRequestInterceptor)
                .setLogLevel(LOG_LEVEL)
                .setLog(new AndroidLog("retrofit"))
                .setConverter(new GsonConverter(gson))
                .build();
    }


    /**
     * Picks the login style from what LoginAndLicenseManager stores: a non-empty id token means a
     * platform login, otherwise email and password.
     */
    private RestAdapter getRestAdapter(Context context) {
        mContext = context;

        LoginAndLicenseManager loginAndLicenseManager = LoginAndLicenseManager.getInstance();
        String userEmail = loginAndLicenseManager.getCurrentUserEmail();
        String idToken = loginAndLicenseManager.getCurrentUserIdToken();
        String userPassword = loginAndLicenseManager.getCurrentUserPassword();

        RestAdapter restAdapter;

        // The stored token ends with a single platform digit: for "abc1" the platform is 1 and the
        // token sent is "abc", and the Bearer header later appends 1 again.
        if (idToken != null && idToken.length() > 0) {
            // Platform login, the platform is the last character
            Integer plaftorm = Integer.parseInt(idToken.substring(idToken.length() - 1));

            // Remove last character (platform) to get the idToken
            idToken = idToken.substring(0,idToken.length() - 1);

            // Only digits 0 (Google) and 1 (Microsoft) produce an adapter; any other digit leaves
            // restAdapter null.
            switch (plaftorm) {
                case 0:
                    restAdapter = getRestAdapterGoogle(idToken);
                    break;
                case 1:
                    restAdapter = getRestAdapterMicrosoft(idToken);
                    break;
                default:
                    restAdapter = null;
                    break;
            }
        } else {
            // normal user and password login
            restAdapter = getRestAdapterDefault(userEmail, userPassword);
        }

        return restAdapter;
    }

    /**
     * Builds the same Gson and HTTP setup as the platform builder, but with a Basic-auth
     * interceptor.
     */
    private RestAdapter getRestAdapterDefault(String email, String password) {

        final ApiRequestInterceptor apiRequestInterceptor = new ApiRequestInterceptor();

		// Credentials are stored only when both are present; otherwise the interceptor adds no
		// Authorization header.
		if(email!=null && password!=null) {
			apiRequestInterceptor.setEmail(email);
			apiRequestInterceptor.setPassword(password);
		}

		Gson gson = new GsonBuilder()
			.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
			.registerTypeAdapter(Date.class, new DateSerializer())
                .registerTypeAdapter(NonUTCDate.class, new NonUTCDateSerializer())
                .registerTypeAdapter(Boolean.class, new BooleanSerializer())
			.setExclusionStrategies(new RelationsExclusionStrategy())
			.create();

		return new RestAdapter.Builder()
			.setEndpoint(BaseURLManager.getBaseURL())
			.setClient(new ApacheClient(getNewHttpClient()))
			.setRequestInterceptor(apiRequestInterceptor)
			.setLogLevel(LOG_LEVEL)
			.setLog(new AndroidLog("retrofit"))
			.setConverter(new GsonConverter(gson))
			.build();
	}

	/**
	 * Returns an HTTP client whose HTTPS connections trust only the certificates in the bundled
	 * trust store. If loading the store or building the socket factory throws, including when
	 * mContext is unset, it returns a plain DefaultHttpClient with the same timeouts and
	 * platform-default trust.
	 */
	private  HttpClient getNewHttpClient() {
	    try {
	        // BKS is the Bouncy Castle keystore format that Android loads natively.
	        KeyStore trustStore = KeyStore.getInstance("BKS");
            InputStream certStream = mContext.getResources().openRawResource(R.raw.additio_cert_2016);
            // The finally block closes the resource stream even when load fails on a wrong
            // password or a corrupt file.
            try {
                trustStore.load(certStream, TRUST_STORE_PASSWORD.toCharArray());
            } finally {
                certStream.close();
            }

            SSLSocketFactory sf = new MySSLSocketFactory(trustStore);

            // The browser-compatible verifier lets a wildcard certificate name match subdomains of
            // the host.
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

	        HttpParams params = new BasicHttpParams();
	        HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
	        HttpConnectionParams.setSoTimeout(params, SOCKET_TIMEOUT);

	        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

	        // Plain http on port 80 uses the ordinary socket factory; only https on 443 goes
	        // through the pinned factory.
	        SchemeRegistry registry = new SchemeRegistry();
	        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	        registry.register(new Scheme("https", sf, 443));

	        // A thread-safe connection manager lets Retrofit issue concurrent requests through
	        // this one client.
	        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	        return new DefaultHttpClient(ccm, params);
	    } catch (Exception e) {
	        // This fallback client is used on any exception from the try block.
	        Log.e("SYNC", "Trust store not loaded, using the default client", e);
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), CONNECTION_TIMEOUT);
	        HttpConnectionParams.setSoTimeout(httpClient.getParams(), SOCKET_TIMEOUT);
	        return httpClient;
	    }
	}

	/**
	 * Routes socket creation through its own SSLContext initialised from the given trust store, so
	 * TLS handshakes validate the server only against those certificates.
	 */
	private class MySSLSocketFactory extends SSLSocketFactory {

		/**
		 * Field initialisers run after super(truststore) but before the constructor body, so the
		 * context exists when it is initialised; getInstance may throw NoSuchAlgorithmException,
		 * which the constructor declares.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Trust only the certificates of the given trust store
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(truststore);

			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		/**
		 * Used to layer TLS over an already connected socket, for example through a proxy.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		/**
		 * Creates an unconnected TLS socket that the connection manager connects afterwards.
		 */
		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Keeps selected model fields out of JSON. Gson applies it when writing and when reading.
	 */
	public static class RelationsExclusionStrategy implements ExclusionStrategy {

		/**
		 * Matches on the field's declaring class by exact name, so a field inherited from a
		 * superclass is judged by the superclass's own list; the fields of classes not named here
		 * are all kept.
		 */
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			final String clazzName = f.getDeclaringClass().getName();
			final String fieldName = f.getName();
			return
				(clazzName.equals("com.melsavik.model.MarkType") && MarkType.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.MarkTypeValue") && MarkTypeValue.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Group") && Group.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.GroupLessons") && GroupLessons.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Tab") && Tab.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Student") && Student.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.StudentGroup") && StudentGroup.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnConfig") && ColumnConfig.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnValue") && ColumnValue.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColorRange") && ColorRange.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ValueRange") && ValueRange.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Note") && Note.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Event") && Event.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Rubric") && Rubric.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricColumn") && RubricColumn.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricRow") && RubricRow.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricValue") && RubricValue.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricMark") && RubricMark.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.SeatingPlan") && SeatingPlan.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Seat") && Seat.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Label") && Label.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.FileRelation") && FileRelation.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.File") && File.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Planning") && Planning.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.PlanningSection") && PlanningSection.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.PlanningUnit") && PlanningUnit.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnValueExt") && ColumnValueExt.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.SkillGroup") && SkillGroup.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Skill") && Skill.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.StandardGroup") && StudentGroup.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Standard") && Standard.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.StandardSkill") && StandardSkill.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.GroupSkill") && GroupSkill.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.GroupStandard") && GroupStandard.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnConfigSkill") && ColumnConfigSkill.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnConfigStandard") && ColumnConfigStandard.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ColumnConfigExternal") && ColumnConfigExternal.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.GroupExternal") && GroupExternal.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.StudentGroupExternal") && StudentGroupExternal.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.ConditionalValue") && ConditionalValue.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.Folder") && Folder.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.PlanningSectionActivity") && PlanningSectionActivity.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricRowSkill") && RubricRowSkill.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricRowStandard") && RubricRowStandard.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.RubricRowStandard") && RubricRowStandard.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.WorkGroup") && WorkGroup.getNotSerializableFields().contains(fieldName)) ||
				(clazzName.equals("com.melsavik.model.WorkGroupStudentGroup") && WorkGroupStudentGroup.getNotSerializableFields().contains(fieldName));
		}

		/**
		 * No whole type is excluded; filtering happens per field only.
		 */
		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}

	/**
	 * Reads and writes java.util.Date as "yyyy-MM-dd HH:mm:ss" in UTC. A new formatter per call
	 * avoids sharing SimpleDateFormat, which is not thread-safe.
	 */
	public static class DateSerializer implements JsonDeserializer<Date>, JsonSerializer<Date> {
		@Override
		public Date deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            // The text is read as UTC, so "12:00:00" becomes noon UTC whatever the device time
            // zone.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Stays null if parsing throws, so a malformed or unexpected value deserializes to a
            // null field instead of failing the whole response.
            Date d = null;
            try {
                d =  dateFormat.parse(json.getAsString());
            }
            catch (Exception e) {}
            return d;
        }

		@Override
		public JsonElement serialize(Date date, Type type, JsonSerializationContext ctx) {
            // An instant shown locally as 13:05:00 on a UTC+2 device is written with time part
            // 11:05:00.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return new JsonPrimitive(dateFormat.format(date));
        }
	}

    /**
     * Handles NonUTCDate with the same pattern but in the device's default time zone, so the
     * wall-clock time is written and read unchanged.
     */
    public static class NonUTCDateSerializer implements JsonDeserializer<NonUTCDate>, JsonSerializer<NonUTCDate> {
        @Override
        public NonUTCDate deserialize(JsonElement json, Type type, JsonDeserializationContext ctx) throws JsonParseException {
            // No time zone is set, so the formatter uses the device default, unlike
            // DateSerializer.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            NonUTCDate d = null;
            try {
                final Date date = dateFormat.parse(json.getAsString());
                // A NonUTCDate is created only from a successfully parsed date; on failure the
                // result stays null.
                if (date != null) {
                    d = new NonUTCDate(date);
                }
            }
            catch (Exception e) {}
            return d;
        }

        @Override
        public JsonElement serialize(NonUTCDate date, Type type, JsonSerializationContext ctx) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            return new JsonPrimitive(dateFormat.format(date));
        }
    }

	/**
	 * The server represents booleans as integers rather than JSON true and false.
	 */
	public static class BooleanSerializer implements JsonSerializer<Boolean>, JsonDeserializer<Boolean> {
		@Override
		public JsonElement serialize(final Boolean src, final Type typeOfSrc, final JsonSerializationContext context) {
			// true is written as 1 and false as 0.
			return new JsonPrimitive((src? 1: 0));
		}

		@Override
		public Boolean deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
				throws JsonParseException {
			// Only the value 1 reads as true; 0, 2 or any other number reads as false.
			return json.getAsInt() == 1;
		}
	}

	/**
	 * Adds a Basic Authorization header to every request, built from the stored email and
	 * password.
	 */
	private class ApiRequestInterceptor implements RequestInterceptor {
        private String email;
        private String password;

        /**
         * Retrofit calls this before each request, so the header is rebuilt every time from the
         * current fields.
         */
        @Override
		public void intercept (RequestFacade requestFacade) {
			if (email != null && password != null) {
				requestFacade.addHeader("Authorization", encodeCredentialsForBasicAuthorization());
			}
		}
		private String encodeCredentialsForBasicAuthorization() {
			String userAndPassword = email + ":" + password;
			return "Basic " + Base64.encodeToString(userAndPassword.getBytes(), Base64.NO_WRAP);
		}
        public void setEmail(String email) {
            this.email = email;
        }
        public void setPassword(String password) {
            this.password = password;
        }
	}
	
	/**
	 * Adds a Bearer Authorization header made from the id token followed by the platform code.
	 */
	private static class ApiPlatformRequestInterceptor implements RequestInterceptor {
        private String tokenId;
        private Integer platform;

        @Override
        public void intercept(RequestFacade request) {
            if (tokenId != null) {
                request.addHeader("Authorization", prepareCredentialsForBearerAuthorization());
            }
        }
        /**
         * For token "abc" and platform 0 the header value is "Bearer abc0".
         */
        private String prepareCredentialsForBearerAuthorization() {
        	return "Bearer " + tokenId + platform;
        }

        public void setTokenId(String tokenId) {
            this.tokenId = tokenId;
        }
        public void setPlatform(Integer platform) {
            this.platform = platform;
        }
    }
}
