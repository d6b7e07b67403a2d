/*
 * Keeps private dialogues in SQLite, one row per (open_id, chat_id), and signals after every
 * write. saveDialogues upserts rows, markRead zeroes unread and deleteDialogue removes a row. Each
 * of them then pushes onto the changes subject. observeDialogues turns each signal, plus one at
 * subscription, into a fresh query for that user. Subscribers therefore receive whole current
 * lists, never the change itself.
 */
package com.ixnetro.lot.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ixnetro.base.BaseApplication;
import com.ixnetro.base.utils.JsonUtils;
import com.ixnetro.lot.entity.Attachment;
import com.ixnetro.lot.model.DialogueModel;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * The private conversations kept on the device (database chat.db), per user (openId) and chat:
 * the last message, its time and the unread count. observeDialogues gives a user's list, sorted
 * newest first, and again after each change.
 */
public final class ChatDbManager extends SQLiteOpenHelper {

    /**
     * The singleton is created lazily on the application context. The synchronized getInstance
     * keeps two threads from creating two helpers.
     */
    private static ChatDbManager instance;
    /**
     * The emitted value is only a trigger and is never read, hence Object. A PublishSubject
     * reaches only subscribers present at emission.
     */
    private final PublishSubject<Object> changes = PublishSubject.create();

    private ChatDbManager(Context context) {
        // Schema version 1. onUpgrade does nothing, so raising the version would leave the
        // existing table as it is.
        super(context, "chat.db", null, 1);
    }

    public static synchronized ChatDbManager getInstance() {
        if (instance == null) {
            instance = new ChatDbManager(BaseApplication.getContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key makes each (open_id, chat_id) pair unique, which the CONFLICT_REPLACE
        // upsert relies on.
        db.execSQL("CREATE TABLE dialogues (open_id TEXT, chat_id TEXT, sender TEXT, receiver TEXT, content TEXT,"
                + " timestamp INTEGER, unread INTEGER, attachment TEXT, PRIMARY KEY (open_id, chat_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Each insert commits on its own, without a transaction. The signal goes out once after all
     * rows, even for an empty list.
     */
    public void saveDialogues(List<DialogueModel> dialogues) {
        SQLiteDatabase db = getWritableDatabase();
        for (DialogueModel dialogue : dialogues) {
            ContentValues values = new ContentValues();
            values.put("open_id", dialogue.openId);
            values.put("chat_id", dialogue.chatId);
            values.put("sender", dialogue.sender);
            values.put("receiver", dialogue.receiver);
            values.put("content", dialogue.content);
            values.put("timestamp", dialogue.timestamp);
            values.put("unread", dialogue.unread);
            // Stored as JSON text, and query parses it back into an Attachment.
            values.put("attachment", JsonUtils.toJson(dialogue.attachment));
            // REPLACE swaps the whole stored row for the key, so every column takes the new value.
            // For example, saving a dialogue with unread 0 resets a stored count of 3.
            db.insertWithOnConflict("dialogues", null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
        changes.onNext(dialogues);
    }

    public void markRead(String chatId) {
        ContentValues values = new ContentValues();
        values.put("unread", 0);
        // Matches by chat_id alone, so rows of that chat under every open_id are marked read.
        getWritableDatabase().update("dialogues", values, "chat_id = ?", new String[] {chatId});
        changes.onNext(chatId);
    }

    public void deleteDialogue(DialogueModel dialogue) {
        getWritableDatabase().delete("dialogues", "open_id = ? AND chat_id = ?", new String[] {dialogue.openId, dialogue.chatId});
        changes.onNext(dialogue);
    }

    public Observable<List<DialogueModel>> observeDialogues(String openid) {
        // startWith emits once on subscription, so the first list comes at once. Later queries run
        // synchronously on whichever thread called the write method.
        return changes.startWith(openid).map(change -> query(openid));
    }

    private List<DialogueModel> query(String openid) {
        List<DialogueModel> dialogues = new ArrayList<>();
        // try-with-resources closes the cursor. Sorting by timestamp DESC puts the newest dialogue
        // first.
        try (Cursor cursor = getReadableDatabase().query("dialogues", null, "open_id = ?", new String[] {openid}, null, null, "timestamp DESC")) {
            while (cursor.moveToNext()) {
                DialogueModel dialogue = new DialogueModel();
                // The open_id is taken from the argument, since the WHERE clause already fixed it.
                dialogue.openId = openid;
                dialogue.chatId = cursor.getString(cursor.getColumnIndexOrThrow("chat_id"));
                dialogue.sender = cursor.getString(cursor.getColumnIndexOrThrow("sender"));
                dialogue.receiver = cursor.getString(cursor.getColumnIndexOrThrow("receiver"));
                dialogue.content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
                dialogue.timestamp = cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"));
                dialogue.unread = cursor.getInt(cursor.getColumnIndexOrThrow("unread"));
                dialogue.attachment = JsonUtils.fromJson(cursor.getString(cursor.getColumnIndexOrThrow("attachment")), Attachment.class);
                dialogues.add(dialogue);
            }
        }
        return dialogues;
    }
}
