package org.telmerel.verify.id.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.telmerel.verify.id.classes.CaptionClass;
import org.telmerel.verify.id.classes.CardClass;
import org.telmerel.verify.id.classes.KeyClass;

public class MySQLiteHelper extends SQLiteOpenHelper {

    // All Static variables
    // Database Version
    private static final int DATABASE_VERSION = 3;

    // Database Name
    private static final String DATABASE_NAME = "TELMEREL";

    // Table names
    private static final String TABLE_KEY = "KEYMANAGEMENT";
    private static final String TABLE_CARD = "INVALIDCARD";
    private static final String TABLE_SCAN = "CARDSCAN";
    private static final String TABLE_CAPTION = "CAPTION";

    // Table column names
    private static final String KEY_UPDATE_TIME = "updateTime";

    private static final String DES_KEY = "desKey";
    private static final String PUBLIC_KEY = "publicKey";
    private static final String KEY_CREATE_TIME = "timeCreated";
    private static final String KEY_EXPIRED_DATE = "expiredTime";

    private static final String QR_ID = "qrID";
    private static final String CARD_STATUS = "cardStatus";
    private static final String CARD_UPDATE_TIME = "updateTime";

    private static final String SCAN_ID = "scanID";
    private static final String SCAN_TIME = "scanTime";

    private static final String DOCTYPES = "DocTypes";
    private static final String CODEDESCRIPTION = "CodeDescription";
    private static final String CODECAPTION = "CodeCaption";



    public MySQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_TABLE_KEY = "CREATE TABLE " + TABLE_KEY + "( ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + PUBLIC_KEY + " TEXT, " + DES_KEY + " TEXT,"+ KEY_UPDATE_TIME + " TEXT, " + KEY_CREATE_TIME + " TEXT, " + KEY_EXPIRED_DATE + " TEXT " +")";
        db.execSQL(CREATE_TABLE_KEY);

        String CREATE_TABLE_CARD = "CREATE TABLE " + TABLE_CARD + "( cardID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + QR_ID + " TEXT ,"+ CARD_STATUS + " TEXT, " + CARD_UPDATE_TIME + " TEXT )";
        db.execSQL(CREATE_TABLE_CARD);

        String CREATE_TABLE_SCAN = "CREATE TABLE " + TABLE_SCAN + "( scanID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + QR_ID + " TEXT ,"+ SCAN_TIME + " TEXT )";
        db.execSQL(CREATE_TABLE_SCAN);

        String CREATE_TABLE_CAPTION = "CREATE TABLE " + TABLE_CAPTION + "( ID INTEGER PRIMARY KEY AUTOINCREMENT, "
                + DOCTYPES + " TEXT ,"+ CODEDESCRIPTION + " TEXT ," + CODECAPTION + " TEXT )";
        db.execSQL(CREATE_TABLE_CAPTION);
    }

    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_KEY);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CARD);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_SCAN);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_CAPTION);

        // Create tables again
        onCreate(db);
    }
    /*CAPTIONS*/
    /*Adding Captions*/
    public void addCaption(CaptionClass cc) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(DOCTYPES,cc.getDocTypes());
        values.put(CODEDESCRIPTION, cc.getCodeDescription());
        values.put(CODECAPTION, cc.getCodeCaption());

        // 3. insert
        db.insert(TABLE_CAPTION, // table
                null, //nullColumnHack
                values); // key/value -> keys = column names/ values = column values

        // 4. close
        db.close();
    }
    /*Fetching Captions*/
    public List<CaptionClass> getAllCaptions() {
        List<CaptionClass> ccList = new LinkedList<>();

        // 1. build the query
        String query = "SELECT * FROM " + TABLE_CAPTION;

        // 2. get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        // 3. go over each caption
        CaptionClass cc = null;
        if (cursor.moveToFirst()) {
            do {
                cc = new CaptionClass();
                cc.setDocTypes(cursor.getString(1));
                cc.setCodeDescription(cursor.getString(2));
                cc.setCodeCaption(cursor.getString(3));

                Log.i("GetAllDocType ","DocType: "+cursor.getString(1)+"\n\n"+"Decription: "+cursor.getString(2)+"\n\n"+"CodeCaption: "+cursor.getString(3));
                ccList.add(cc);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return ccList;
    }

    /*verify for duplicate of captions*/
    public boolean CheckForExistingCaption(String DocType) {
        // 1. build the query
        String query = "Select * FROM " + TABLE_CAPTION +" WHERE "+DOCTYPES+" = ?";
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(DocType)});

        if(cursor.getCount() <= 0){
            cursor.close();
            return false;
        }
        cursor.close();
        return true;
    }
    /*update caption*/
    public void updateCaption(CaptionClass cc) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();

        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(DOCTYPES,cc.getDocTypes());
        values.put(CODEDESCRIPTION, cc.getCodeDescription());
        values.put(CODECAPTION, cc.getCodeCaption());

        // 3. updating row
        db.update(TABLE_CAPTION, values, DOCTYPES + " = ?", new String[]{String.valueOf(cc.getDocTypes())});
        Log.i("",cc.getDocTypes());

        // 4. close
        db.close();
    }

    /*KEYS*/

    // Adding new public and des key
    public void addKey(KeyClass UserKey) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(PUBLIC_KEY, UserKey.getPublicKey());
        values.put(DES_KEY, UserKey.getDesKey());
        values.put(KEY_UPDATE_TIME, UserKey.getUpdateTime());
        values.put(KEY_CREATE_TIME, UserKey.getTimeCreated());
        values.put(KEY_EXPIRED_DATE, UserKey.getExpiredTime());

        // 3. insert
        db.insert(TABLE_KEY, null, values);

        // 4. close
        db.close();
    }
    // get the number of stored keys
    public int getKeySize() {

        List<String> keysList = new ArrayList<>();
        // 1. build the query
        String query = "SELECT " + DES_KEY + " FROM " + TABLE_KEY;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);
        // 3. go over each key
        if (cursor.moveToFirst()) {
            do {
                keysList.add(cursor.getString(0));
            }
            while (cursor.moveToNext());
        }
        cursor.close();
        return keysList.size();
    }
    // fetch selected des key
    public String getSelectedDES(String selectedCreatedDate) {

        String selectedKey = "";
        // 1. build the query
        String query = "SELECT " + DES_KEY + " FROM " + TABLE_KEY + " WHERE " + KEY_CREATE_TIME + " = ?";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectedCreatedDate)});

        // 3. read the first match
        if (cursor.moveToFirst()) {
            selectedKey = cursor.getString(0);
        }

        cursor.close();
        return selectedKey;
    }

    // log all keys
    public void getAllKeys() {
        // get reference to readable DB
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + KEY_CREATE_TIME + ", "+ KEY_EXPIRED_DATE + "  FROM " + TABLE_KEY, null);
        // go over each key
        if (cursor.getCount() != 0) {
            cursor.moveToFirst();
            // we have some data
            do {
                String row = "";
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    row += " || " + cursor.getString(i);
                }

                Log.i("KEYS", row);
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    // fetch public key for selected date and time
    public String getSelectedPublic(String selectedPublicDate) {

        String selectedKey = "";
        // 1. build the query
        String query = "SELECT " + PUBLIC_KEY + " FROM " + TABLE_KEY + " WHERE " + KEY_CREATE_TIME + " = ?";

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(selectedPublicDate)});

        // 3. read the first match
        if (cursor.moveToFirst()) {
            selectedKey = cursor.getString(0);
        }
        cursor.close();
        return selectedKey;
    }
    // fetch the latest key update time
    public String getLatestKeyTime() {

        String latestTime = null;
        // 1. build the query
        String query = "SELECT MAX(" + KEY_UPDATE_TIME + ") FROM " + TABLE_KEY;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            latestTime = cursor.getString(0);
        }

        cursor.close();
        return latestTime;
    }
    // delete the expired key
    public void deleteExpiredKey(String currentDate) {
        SQLiteDatabase db = this.getWritableDatabase();
        getAllKeys();
        Log.i("Today's Date", currentDate);
        db.delete(TABLE_KEY, " expiredTime< ?", new String[]{currentDate});
        getAllKeys();
        db.close();
    }
    // delete list of key
    public void deleteAllKey() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_KEY, null, null);
        db.close();
    }

    // INVALID CARDS

    // Adding invalid cards
    public void addInvalidCard(CardClass ic) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(QR_ID, ic.getQrID());
        values.put(CARD_STATUS, ic.getCardStatus());
        values.put(CARD_UPDATE_TIME, ic.getUpdateTime());

        // 3. insert
        db.insert(TABLE_CARD, null, values);

        // 4. close
        db.close();
    }
    // fetch updated invalid cards list
    public ArrayList<String> getAllInvalidCard() {
        ArrayList<String> invalidCardList = new ArrayList<>();

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + QR_ID + ", " + CARD_STATUS + " FROM " + TABLE_CARD, null);

        // 3. go over each card
        if (cursor.moveToFirst()) {
            do {
                invalidCardList.add(cursor.getString(0) + "|" + cursor.getString(1));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return invalidCardList;
    }
    // get last time of the last update
    public String getLastUpdateCardTime() {

        String latestTime = null;
        // 1. build the query
        String query = "SELECT MAX(" + CARD_UPDATE_TIME + ") FROM " + TABLE_CARD;

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(query, null);

        if (cursor.moveToFirst()) {
            latestTime = cursor.getString(0);
        }

        cursor.close();
        return latestTime;
    }
    //delete a cardfrom the list
    public void deleteInvalidCard(String deleteID) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_CARD, QR_ID + " =?", new String[]{deleteID});
        db.close();
    }

    // SCANNED CARDS

    // add scan to history
    public void addCardScan(CardClass ic) {
        // 1. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        // 2. create ContentValues to add key "column"/value
        ContentValues values = new ContentValues();
        values.put(QR_ID, ic.getQrID());
        values.put(SCAN_TIME, ic.getUpdateTime());

        // 3. insert
        db.insert(TABLE_SCAN, null, values);

        // 4. close
        db.close();
    }
    // get all card scan and delete each card after record is taken
    public ArrayList<CardClass> getAndDeleteCardScan() {
        ArrayList<CardClass> cardScanList = new ArrayList<>();

        // 2. get reference to writable DB
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("SELECT " + SCAN_ID + ", " + QR_ID + ", "+ SCAN_TIME +" FROM " + TABLE_SCAN, null);

        // 3. go over each card
        if (cursor.moveToFirst()) {
            do {
                cardScanList.add(new CardClass(cursor.getString(1), cursor.getString(2)));
                db.delete(TABLE_SCAN, SCAN_ID + " =?", new String[]{cursor.getString(0)});
            } while (cursor.moveToNext());
        }
        cursor.close();
        return cardScanList;
    }
}
