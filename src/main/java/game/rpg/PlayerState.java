/*
 * Holds everything that is saved between sessions. save writes the name, eleven ints, the 16 item
 * counts and 15 flags into one byte record in the store rpgsave. load reads them back in exactly
 * that order, so a new field must be written and read at the same position in both methods.
 * GameCanvas calls load once at start-up, and a true answer sets its entryMode.
 */
package game.rpg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** The player's numbers, settings and story progress; saved to and loaded from one record store. */
public class PlayerState {
    static final String STORE_NAME = "rpgsave";

    /**
     * Default name, written first in the save.
     */
    String name = "\u6c88\u6d6a";
    int level = 1;
    int exp;
    int hp;
    int maxHp;
    int attack;
    int defense;
    int gold;
    int ticket;
    /**
     * Counts held, indexed by item id; 16 slots are saved even though itemTexts names only 3
     * items.
     */
    int[] items = new int[16];
    boolean soundOn = true;
    boolean vibrateOn = true;
    int chapter;
    int scene = 1;
    int scriptIndex;
    boolean bossDefeated;
    /**
     * The fields ending in Pending start true, and the others start false.
     */
    boolean chapterTwoPending = true;
    boolean chapterThreeDone;
    boolean chapterFiveSeen;
    boolean eventOnePending = true;
    boolean eventTwoPending = true;
    boolean eventThreePending = true;
    boolean eventFourPending = true;
    boolean eventNinePending = true;
    boolean eventTenPending = true;
    boolean eventElevenPending = true;
    boolean eventTwelvePending = true;
    boolean eventThirteenPending = true;

    public PlayerState() {
        // At level 1 this gives 100 hp, 14 attack and 5 defense.
        maxHp = hp = Util.maxHpForLevel(level);
        attack = Util.attackForLevel(level);
        defense = Util.defenseForLevel(level);
        // A new game starts with 3 of item 0, 2 of item 1 and 1 of item 2.
        items[0] = 3;
        items[1] = 2;
        items[2] = 1;
    }

    public void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(name);
            // The order here is the order load reads them in.
            int[] numbers = {level, exp, hp, maxHp, attack, defense, gold, ticket, chapter, scene, scriptIndex};
            for (int i = 0; i < numbers.length; i++) {
                out.writeInt(numbers[i]);
            }
            for (int i = 0; i < items.length; i++) {
                out.writeInt(items[i]);
            }
            // 15 flags, matched one for one by the readBoolean calls in load.
            boolean[] flags = {soundOn, vibrateOn, bossDefeated, chapterTwoPending, chapterThreeDone, chapterFiveSeen,
                eventOnePending, eventTwoPending, eventThreePending, eventFourPending, eventNinePending,
                eventTenPending, eventElevenPending, eventTwelvePending, eventThirteenPending};
            for (int i = 0; i < flags.length; i++) {
                out.writeBoolean(flags[i]);
            }
            byte[] data = bytes.toByteArray();
            // true creates the store on the first save.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added to a new store gets id 1. Later saves overwrite record 1,
            // which is the one load reads.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            // The store is closed after each save rather than kept open.
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Reads the saved state back; answers false, changing nothing, when there is no save. */
    public boolean load() {
        try {
            // false makes opening fail when no save exists, so that case lands in the catch.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, false);
            byte[] data = store.getRecord(1);
            // The record bytes are already in memory, so the store can close before they are
            // parsed.
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            name = in.readUTF();
            level = in.readInt();
            exp = in.readInt();
            hp = in.readInt();
            maxHp = in.readInt();
            attack = in.readInt();
            defense = in.readInt();
            gold = in.readInt();
            ticket = in.readInt();
            chapter = in.readInt();
            scene = in.readInt();
            scriptIndex = in.readInt();
            for (int i = 0; i < items.length; i++) {
                items[i] = in.readInt();
            }
            soundOn = in.readBoolean();
            vibrateOn = in.readBoolean();
            bossDefeated = in.readBoolean();
            chapterTwoPending = in.readBoolean();
            chapterThreeDone = in.readBoolean();
            chapterFiveSeen = in.readBoolean();
            eventOnePending = in.readBoolean();
            eventTwoPending = in.readBoolean();
            eventThreePending = in.readBoolean();
            eventFourPending = in.readBoolean();
            eventNinePending = in.readBoolean();
            eventTenPending = in.readBoolean();
            eventElevenPending = in.readBoolean();
            eventTwelvePending = in.readBoolean();
            eventThirteenPending = in.readBoolean();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
