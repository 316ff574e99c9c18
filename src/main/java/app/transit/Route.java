/*
 * Decodes one comma-separated schedule string into parallel lists, then turns one block of its
 * minutes into hour-row cursors keyed by day group. parse reads the first block in either a text
 * or a packed format, chosen by a string resource. It then reads run-length sections for line ids,
 * stop ids and day groups, and builds the later blocks from the block before by adding offsets.
 * The constructor sets ctx before calling parse, then walks the block at offset times the block
 * size, cutting a row at each change of hour or group. Results are left in the public fields
 * cursorsByDay and dayGroups.
 */
package app.transit;

import android.content.Context;
import android.database.MatrixCursor;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import lt.meldevan.busaiklaipeda.R;

/**
 * Parses a packed schedule, then builds one cursor of hour rows per day group for the stop chosen
 * by offset.
 */
public class Route {

    public class Departure {
        public int time;
        public int routeIndex;
        public Departure(int t, int r) { time = t; routeIndex = r; }
    }

    public class Departure2 {
        public int flag;
        public int minutes;
        public int group;
        public int dirTag;
    }

    /**
     * lineIds, stopIds, groups and flags get one entry per position of the first block, so index i
     * in each describes the same position; minutes holds that block followed by each expanded
     * block of the same length.
     */
    public class Scanner {
        public List<Integer> groups = new ArrayList<Integer>();
        public List<Integer> minutes = new ArrayList<Integer>();
        public List<Integer> flags = new ArrayList<Integer>();
        public List<Integer> lineIds = new ArrayList<Integer>();
        public List<Integer> stopIds = new ArrayList<Integer>();
    }

    public Context ctx;
    public Scanner timetable;

    /**
     * Fills the first trip's minutes, then line ids, stop ids and day groups, then later trips.
     * Split with -1 keeps trailing empty fields, and those end sections.
     */
    public final Scanner parse(String packStr) {
        Scanner schedule = new Scanner();
        String[] separated = packStr.split(",",-1);
        int numParts = separated.length;
        String city = ctx.getResources().getString(R.string.city_filename);
        int i, step;

        // Any city string other than the two listed reads the first block as plain signed tokens;
        // the two listed read it from a packed first field.
        if (!city.equals("vilnius") && !city.equals("klaipeda")) {
            i = -1;
            step = 0;
            int sn = 0;
            while (++i < numParts) {
                String token = separated[i];
                // An empty field ends the first block; the break leaves i on it, so the section
                // loop below starts after it.
                if (token.length() < 1) break;
                int mark = 0;
                char firstChar = token.charAt(0);
                // A leading plus sets mark 1, or mark 2 when a zero follows and the token is not
                // "+0"; the plus is dropped before parsing, so "+05" gives mark 2 and value 5.
                if (firstChar == '+') {
                    if (token.charAt(1) == '0' && !token.equals("+0"))
                        mark = 2;
                    else
                        mark = 1;
                    token = token.substring(1);
                } else if (firstChar == '-') {
                    // A minus token keeps its sign for parseInt; "-0..." gives mark 1 and "-00..."
                    // gives mark 2.
                    if (token.charAt(1) == '0') {
                        mark = 1;
                        if (token.charAt(2) == '0')
                            mark = 2;
                    }
                }
                schedule.flags.add(mark);
                // Tokens are differences, so minutes are running sums: "+5","10","-3" give 5, 15,
                // 12 with marks 1, 0, 0.
                sn += Integer.parseInt(token);
                schedule.minutes.add(step++, sn);
            }
        } else {
            // The first token packs signed values as chunks of 5 bits, each character offset by 63
            String packed = separated[0];
            int packedLength = packed.length();
            List<String> values = new ArrayList<>();
            int pos = 0;
            while (pos < packedLength) {
                int result = 0;
                int shift = 0;
                while (true) {
                    int chunk = Character.codePointAt(packed, pos++) - 63;
                    result |= (chunk & 0x1f) << shift;
                    shift += 5;
                    // A chunk below 32 has no continuation bit, so it ends the value; earlier
                    // chunks fill the lower bits.
                    if (chunk < 32) {
                        // Odd results are negative: result 3 gives ~1, which is -2, while result 4
                        // gives 2.
                        values.add("" + ((result & 1) != 0 ? ~(result >> 1) : result >> 1));
                        break;
                    }
                }
            }
            // The low bits hold the mark, the rest is the change of the interval between departures
            int interval = 10;
            int sn = 240;
            int count = values.size();
            step = 0;
            int n = -1;
            while (++n < count) {
                int value = Integer.parseInt(values.get(n));
                // Bit 0 wins over bit 1 and bit 1 over bit 2, so value 3 gets mark 1.
                int mark = (value & 1) != 0 ? 1 : (value & 2) != 0 ? 2 : (value & 4) != 0 ? 4 : 0;
                schedule.flags.add(mark);
                // The arithmetic shift keeps the sign: value 13 gives mark 1 and delta 1, and
                // value -8 gives delta -1.
                int delta = value >> 3;
                // The first delta moves the start away from 240; each later delta changes the
                // interval, which is then added. Deltas 5, 2, 0 give 245, 257, 269.
                if (n != 0) {
                    interval += delta;
                    sn += interval;
                } else {
                    sn += delta;
                }
                schedule.minutes.add(step++, sn);
            }
            int idx = schedule.flags.size();
            while (--idx >= 0) {
                if (schedule.flags.get(idx) < 0) {
                    schedule.flags.set(idx, 0);
                }
            }
            // With i at 1, the pre-increment below starts the sections at field 2 and passes over
            // field 1.
            i = 1;
        }

        // Each section is made of value and repeat-count pairs; a pair with an empty count fills
        // the positions left up to step and ends the section, so "7,3,9," with step 5 gives
        // 7,7,7,9,9. A section must end this way, or its loop goes on into the next section's
        // fields.
        int j = 0;
        while (++i < numParts) {
            String part1 = separated[i];
            i++;
            int times;
            if (separated[i].length() < 1) {
                times = step - j;
                // A bound of zero stops the loop after this pair.
                numParts = 0;
            }
            else
                times = Integer.parseInt(separated[i]);
            for (; times-- > 0; j++) {
                schedule.lineIds.add(j, Integer.parseInt(part1));
            }
        }

        // On exit, i is one past the empty count, so k starts on that count and its pre-increment
        // lands on the stop section's first field; the group section below starts the same way.
        int k = i - 1;
        int stopParts = separated.length;
        int stopCount = 0;
        while (++k < stopParts) {
            String part1 = separated[k];
            k++;
            int times;
            if (separated[k].length() < 1) {
                times = step - stopCount;
                stopParts = 0;
            }
            else
                times = Integer.parseInt(separated[k]);
            for (; times-- > 0; stopCount++) {
                schedule.stopIds.add(stopCount, Integer.parseInt(part1));
            }
        }

        int l = k - 1;
        int groupParts = separated.length;
        int groupCount = 0;
        while (++l < groupParts) {
            String part1 = separated[l];
            l++;
            int times;
            if (separated[l].length() < 1) {
                times = step - groupCount;
                groupParts = 0;
            }
            else
                times = Integer.parseInt(separated[l]);
            for (; times-- > 0; groupCount++) {
                schedule.groups.add(groupCount, Integer.parseInt(part1));
            }
        }

        // Further trips repeat the previous trip's times shifted by an offset
        int p = l - 1;
        int minuteParts = separated.length;
        int remaining = step;
        int dest = remaining;
        // offset starts at 5, so the first pair of a block sets it to that pair's value; each
        // further pair in the same block adds its value minus 5.
        int offset = 5;
        while (++p < minuteParts) {
            offset = (separated[p].length() < 1 ? 0 : Integer.parseInt(separated[p])) - 5 + offset;
            p++;
            int rest;
            // A block size splits the block, and rest is what is left after this pair's positions;
            // a missing or empty size copies all remaining positions.
            if (separated.length > p && separated[p].length() > 0) {
                int blockSize = Integer.parseInt(separated[p]);
                rest = remaining - blockSize;
                remaining = blockSize;
            } else {
                rest = 0;
            }
            // Each minute copies the one a block earlier plus offset. With step 4, "10,2,7,"
            // copies two minutes with +10, then two with 7-5+10 = +12.
            for (; remaining-- > 0; dest++) {
                schedule.minutes.add(dest, schedule.minutes.get(dest - step) + offset);
            }
            // When nothing is left, the next pair starts a new block with offset back at 5.
            if (rest <= 0) {
                remaining = step;
                offset = 5;
            } else {
                remaining = rest;
            }
        }
        return schedule;
    }

    public Route(String rData, int stopOffset, Context context) {
        // ctx is set first because parse reads the city string through it.
        ctx = context;
        offset = stopOffset;
        timetable = parse(rData);
        // Stops are stored back to back, groups.size() minutes each (one per trip), and offset
        // picks the stop.
        int j = offset * timetable.groups.size(), firstDeparture = timetable.minutes.get(j);
        int currentGroup = timetable.groups.get(0), item = 0;
        dayGroups.add(currentGroup);
        int prevHour = firstDeparture/60;
        String[] cols = {"_id","hour","minutes"};
        String minutesLabel = "";
        MatrixCursor mc = new MatrixCursor(cols);
        // Consecutive minutes in the same hour and day group share one row. The first item
        // always joins the empty label.
        for (; item < timetable.groups.size(); item++) {
            int nextGroup = timetable.groups.get(item);
            int itemHour = timetable.minutes.get(j + item)/60;
            int minute = timetable.minutes.get(j + item) % 60;
            String padding = "" + (minute<10?" 0":" ");
            // Mark 1 wraps the minute in # signs and other marks use plain text, each padded to
            // two digits: 5 gives " #05#" or " 05", and 42 gives " 42".
            String m = (timetable.flags.get(item) == 1)?" #"+(minute<10?"0":"")+minute+"#":padding+minute;
            if (itemHour == prevHour && nextGroup == currentGroup) {
                minutesLabel = (minutesLabel+m); continue;
            } else {
                // The row's _id is the minutes index of the first item not in it. Hours are
                // compared before wrapping by 24, so minute 1505 (hour 25) and minute 65 (hour 1)
                // fall in different rows, though both show 1.
                mc.newRow().add(j+item).add(prevHour % 24).add(minutesLabel);
                if (nextGroup != currentGroup) {
                    // dayGroups keeps groups in order of first appearance.
                    dayGroups.add(nextGroup);
                    // A group that returns after another group is added to dayGroups again, and
                    // its earlier cursor is replaced here.
                    cursorsByDay.put(currentGroup, mc);
                    currentGroup = nextGroup;
                    mc = new MatrixCursor(cols);
                }
            }
            // The item that cut the row starts the next label.
            prevHour = itemHour; minutesLabel = m;
        }
        // Last item
        mc.newRow().add(j+item).add(prevHour % 24).add(minutesLabel);
        // Stores the cursor holding the last row, whose _id is j plus the block size.
        cursorsByDay.put(currentGroup, mc);
    }

    /**
     * Field initializers run before the constructor body, so these exist when the constructor
     * fills them.
     */
    public HashMap<Integer, MatrixCursor> cursorsByDay = new HashMap<Integer, MatrixCursor>();
    public List<Integer> dayGroups = new ArrayList<>();
    public SparseArray<String> nextDepartures = new SparseArray<>();
    public DatabaseHelper database;
    /**
     * Block index passed to the constructor, which picks the block of minutes at offset times
     * groups.size().
     */
    public int offset;
}
