/*
 * Keeps a table of inspirational quotes filled and hands out one quote by row number. The quotes
 * come from a bundled asset file picked by language, and later from a remote URL. getQuoteDB is
 * the entry point: it finds the quote count (cached in preferences, or counted and loaded from
 * assets), reads the requested row through populateQuote, and starts QuoteLoadAsync when ten or
 * fewer rows remain past the index. The download runs only if the server's Last-Modified time is
 * newer than the last saved download. The static context and preference are set by loadFile or
 * getQuoteDB, and the download path reads them, so one of those must run first in the process.
 */
package honest.call.recorder.helper.quotes;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import honest.call.recorder.MyApplication;
import honest.call.recorder.anal.EasyTracker;
import honest.call.recorder.database.DatabaseAdapter;
import honest.call.recorder.utility.AppSharedPreference;
import honest.call.recorder.utility.Constants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Scanner;

public class InspirationalQuoteStore {

    /**
     * getURLContent appends each downloaded quote here as well as to the database; nothing in this
     * class reads or clears the list, so it grows with every download in the same process.
     */
    public static ArrayList<String> quoteHeader = new ArrayList<String>();

    private static AppSharedPreference preference;
    private static Context context = null;
    static Constants constants;
    private static String userTrackInfo = "";

    public static void loadFile(Context cntxt) {

        try {

            context = cntxt;
            preference = new AppSharedPreference(context);

            String filename = "inspirational_quotes.txt";
            String locale_lang = preference.getString("lang");
            // A missing or empty stored language falls back to the app-wide default.
            if(locale_lang == null || locale_lang.equals("")){
                locale_lang = MyApplication.APP_LANG;
            }
            // Only "hi", in any letter case, selects the Hindi file; every other language uses the
            // default file.
            if(locale_lang.equalsIgnoreCase("hi")){
                filename = "inspirational_quotes_hi.txt";
            }
            InputStream in = readFile((byte) 0, filename);
            parseFileDB(in);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Location 0 opens the path from the app's assets; any other value, or an asset that fails to
     * open, yields null, which parseFileDB skips.
     */
    private static InputStream readFile(byte location, String path) {

        InputStream in = null;

        switch (location) {
            case 0:
                try {
                    in = context.getAssets().open(path);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                break;
        }
        return in;
    }

    private static void parseFileDB(InputStream in) {

        if (in != null) {
            try {
                Scanner configScanner;

                int l_index = 0;
                configScanner = new Scanner(in);

                // l_index counts every line, blank ones included, so "quoteText" is written only
                // when the file's very first line is a quote line.
                while (configScanner.hasNextLine()) {
                    ++l_index;
                    try {
                        String strValue = "", line = configScanner.nextLine().trim();
                        if (!"".equals(line) && line.contains("Quote")) {
                            // Keeps the piece after the first marker and doubles each single
                            // quote, so don't becomes don''t; a line without the marker throws
                            // here and is skipped by the per-line catch.
                            strValue = line.split("aksepak")[1].trim().replaceAll("'", "''");
                            if (l_index == 1) preference.putString("quoteText", strValue);
                            DatabaseAdapter db = new DatabaseAdapter(context);
                            db.open();
                            db.storeQuotesDB(strValue);
                            db.close();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (configScanner != null) configScanner.close();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Returns the quote stored at row i, or the last quote saved in preferences when the row is
     * empty. It also records the row actually used under "S_CMN_QUOTE_I".
     */
    public static String getQuoteDB(Context context, int i) {

        preference = new AppSharedPreference(context);
        // the background download stores into this context's database
        InspirationalQuoteStore.context = context;
        String quote = "";

        try {

            int S_CMN_MAX_QUOTES;

            //	LOAD QUOTES TO DATABASE IF NONE ARE STORED YET
            if (preference.checkContains("S_CMN_MAX_QUOTES")) {
                S_CMN_MAX_QUOTES =  preference.getCustomInt("S_CMN_MAX_QUOTES");
            } else {
                S_CMN_MAX_QUOTES = countQuotes(context);
                if (S_CMN_MAX_QUOTES > 0) {
                    preference.putInt("S_CMN_MAX_QUOTES", S_CMN_MAX_QUOTES);
                } else {
                    // Reached only when the table reports zero or fewer quotes, because
                    // countQuotes returns 1 when its cursor has no rows.
                    loadFile(context);
                    S_CMN_MAX_QUOTES = countQuotes(context);
                }
            }

            if(S_CMN_MAX_QUOTES > 0 ) {
                //	LOAD NEW QUOTES FROM URL WHEN FEW REMAIN
                if (i <= S_CMN_MAX_QUOTES) {
                    if ((S_CMN_MAX_QUOTES - i) <= 10) {
                        QuoteLoadAsync quote_load_async = new QuoteLoadAsync();
                        quote_load_async.execute("start");
                    }
                } else if (i == 0) {
                    i = 1;
                }
                else {
                    i = 1;
                }
            }
            else
            {
                i = 1;
            }


            //	TRY GETTING A QUOTE FROM DB
            quote = populateQuote(i, context);
            //	IF WE GET ONE THEN STORE IT
            if (quote != null && !quote.equals("") && !quote.equalsIgnoreCase("null")) {
                preference.putString("D_CMN_QUOTE_TEXT", quote);
            }
            //	TRY GETTING FROM DB AGAIN
            else if (quote == null || quote.equals("") || quote.equalsIgnoreCase("null")) {
                // The first populateQuote call reloads the asset file when the row was empty but
                // still returns "", so this second call reads the same row after the reload.
                quote = populateQuote(i, context);
                if (quote != null && !quote.equals("") && !quote.equalsIgnoreCase("null")) {
                    preference.putString("D_CMN_QUOTE_TEXT", quote);
                }
                //	FALL BACK TO THE LAST STORED QUOTE
                else if (quote == null || quote.equals("") || quote.equalsIgnoreCase("null")) {
                    // Holds the last quote that was read successfully, or "" if there has never
                    // been one.
                    quote = preference.getString("D_CMN_QUOTE_TEXT", "");
                }

            }

            preference.putInt("S_CMN_QUOTE_I", i);

            return quote;
        }
        //	CATCH ANY FAILURES
        catch (Exception e) {
            e.printStackTrace();
            return quote;
        }

    }

    /**
     * Streams the quote URL line by line and stores every line containing "Quote" as a new row.
     * Any exception is swallowed, so rows stored before a failure stay, but the download time is
     * not recorded.
     */
    public static void getURLContent() {

        StringBuilder sb = new StringBuilder();

        try {
            URL url = new URL(MyApplication.G_CMN_QUOTE_URL);
            URLConnection urlConnection = url.openConnection();
            // read the output from the URL
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(urlConnection.getInputStream()));
            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                //	LOAD A SINGLE LINE
                if(line.contains("Quote")) {
                    // Unlike the asset parser, single quotes become spaces here (don't → don t),
                    // and a line without the marker throws to the outer catch, which ends the
                    // whole download.
                    String strValue = line.split("aksepak")[1].trim().replaceAll("'", " ");
                    DatabaseAdapter db = new DatabaseAdapter(context);
                    db.open();
                    db.storeQuotesDB(strValue);
                    db.close();
                    quoteHeader.add(strValue);
                }
            }
            bufferedReader.close();
            preference.remove("S_CMN_MAX_QUOTES");
            Calendar cal = Calendar.getInstance();
            long last_download = cal.getTimeInMillis();
            // checkDownloadAvailability compares this saved time against the server's
            // Last-Modified value.
            preference.strictPutLong("last_download",last_download);

        //	IGNORE ANY ERRORS
        } catch (Exception e) {
        }

    }

    /**
     * Reads quote_text for the row id. When it reads an empty string, it reloads the asset file,
     * recounts, and reports the result to analytics, but still returns "".
     */
    private static String populateQuote(int mRowId, Context context)
    {

        DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
        mDBHelper.open();

        mRowId = mRowId==0 ? 1 : mRowId;
        Cursor quote = mDBHelper.getQuoteByRowid(mRowId);
        String quote_text = "";

        quote.moveToFirst();
        // If the cursor yields several rows, the last one wins; with no rows quote_text stays "".
        while (!quote.isAfterLast()) {
            int indexOfQuote =quote.getColumnIndex("quote_text");

            quote_text = quote.getString(indexOfQuote);

            quote.moveToNext();

        }
        quote.close();

        // Only an empty string triggers the reload; a null column value is returned as is.
        if(quote_text!=null && quote_text.equalsIgnoreCase("")){
            loadFile(context);

            int max_quotes = countQuotes(context);

            constants = new Constants(context);
            userTrackInfo = Constants.userTrackDetails();
            // The count is cached only when it is positive, so a failed reload is counted again on
            // the next call.
            if(max_quotes>0){
                preference.putInt("S_CMN_MAX_QUOTES",max_quotes);
                EasyTracker.send("app_action","quotes_reinserted_successfully",userTrackInfo,0L,3);
            }else{
                EasyTracker.send("app_action","quotes_reinsertion_failed",userTrackInfo,0L);
            }
        }

        mDBHelper.close();

        return quote_text;
    }


    /**
     * Runs the Last-Modified check and any download on a background thread, keeping network work
     * off the main thread; the execute argument is ignored and the result is always null.
     */
    public static class QuoteLoadAsync extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... arg0)
        {

            checkDownloadAvailability();

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);


        }


    }

    /**
     * Returns the total_count of the last cursor row, or 1 when the query yields no row.
     */
    public static int countQuotes(Context context){
        DatabaseAdapter mDBHelper = new DatabaseAdapter(context);
        mDBHelper.open();

        Cursor noquote = mDBHelper.getQuotesCount();
        int l_int_noquotes = 1;

        noquote.moveToFirst();
        while (!noquote.isAfterLast()) {
            int l_str_t =noquote.getColumnIndex("total_count");

            l_int_noquotes = noquote.getInt(l_str_t);

            noquote.moveToNext();

        }
        noquote.close();

        mDBHelper.close();
        return  l_int_noquotes;
    }

    /**
     * HttpURLConnection.getLastModified returns 0 when the header is absent, so with the default
     * of 0 for no saved download, a missing header never starts a download.
     */
    public static void checkDownloadAvailability()
    {
        long last_download = preference.getSetLong("last_download",0L);
        long last_modified = LastModified(MyApplication.G_CMN_QUOTE_URL);

        if(last_modified > last_download){
            getURLContent();
        }
    }

    /**
     * setFollowRedirects is static and affects every HttpURLConnection in the process.
     * getLastModified opens the connection to read the response headers.
     */
    public static long LastModified(String url) {
        HttpURLConnection.setFollowRedirects(false);
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        long date = con.getLastModified();
        con.disconnect();
        return date;

    }

}
