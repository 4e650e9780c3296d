package nxm.sys.prim;

import java.util.Arrays;

import nxm.sys.inc.InternalUseOnly;
import nxm.sys.lib.Data;
import nxm.sys.lib.DataFile;
import nxm.sys.lib.Primitive;
import nxm.sys.lib.Time;
import nxm.sys.lib.TimeLine;

/**
 * The TIMEALIGN primitive time aligns the elements of an input file or pipe
 * against its timeline, inserting pad elements where the timeline shows gaps
 * and dropping elements that go back in time.
 */
@InternalUseOnly("Experimental Prototype!")
public class timealign extends Primitive {

    /**
     * dbi receives each input element; dbpad is the source for every pad element written into
     * timeline gaps.
     */
    Data dbi, dbo, dbpad;
    DataFile hi, ho;

    int type; // input file type
    double delta; // sampling deltTime

    byte formatType; // input file format type
    TimeLine hiTL;
    double[] offsets; // uncompressed offsets, filled
    Time[] times;     // uncompressed times, filled

    int inElemNum;
    int outElemNum; // number of output elements written
    int numElemRead;

    /**
     * fileDoAlign is only ever set for non-pipe input and pipeDoAlign only for pipes, so at most
     * one of the two is true.
     */
    boolean fileDoAlign = false;            // true if this timealign pgm needs to do any time alignment
    boolean pipeDoAlign = false;
    double pad = 0;

    int nextTLEntryIdx, lastTLEntryIdx; // next timeLine entry to process
    double nextOffset, lastOffset;  // next and last offsets in timeLine
    Time startTime;
    Time nextTLTime; // the  time of the next timeLine time entry to use
    Time nextOutTime; // used to contain the next local time reflecting all deltaTime (plus 1 delta) increments since start time
    Time thisElemTime; // the time of the element read in
    double nextDeltaBoundary;
    int numTLEntriesThisDelta; // the number of the timeline entries for the current delta interval
    boolean beyondTLEntries = false; // true indicates that all timeline entries have been consumed
    double totalRead;
    boolean debug = false;
    int elem = 0;
    boolean enablerestart = true;

    @Override
    public int open() {
        hi = MA.getDataFile("IN");
        hi.open();
        formatType = hi.getFormatType();
        type = hi.getType();
        hiTL = hi.getTimeLineHandler();

        // Only types 1000 and 2000 are aligned; for any other type both flags stay false and every
        // element is copied straight through.
        boolean doAlign = (type == 1000 || type == 2000); // these are the only types of files that get time aligned
        if (doAlign) {
            if (hi.isPipe()) {
                this.pipeDoAlign = true;
            } else {
                this.fileDoAlign = true;
            }
        }
        if (!doAlign) {
            M.warning("TIMEALIGN of " + hi.filename + " will just NOOP, as type " + type + " is invalid type for alignment");
        }
        // This can only clear the flag. A timeline needs at least two entries to give a time to
        // align against besides the start.
        fileDoAlign &= hiTL != null && hiTL.getSize() > 1; // no timelines cannot be used for alignment
        pipeDoAlign &= hiTL != null; // a pipe without a timeline is only copied
        delta = hi.getDelta(); // propagate the delta
        nextTLEntryIdx = 1;

        if (fileDoAlign) {
            lastTLEntryIdx = hiTL.getSize() - 1;
            offsets = hiTL.getFilledOffsets();
            // Alignment assumes the first timeline entry is at byte offset 0, so that times[0] is
            // the time of element 0.
            if( hiTL.isUnreliableTimeLine() || offsets[0] != 0D) {
                M.warning("TIMEALIGN of " + hi.filename + " will just NOOP, as timeline is suspect");
                fileDoAlign = false;
            } else {
                times = hiTL.getFilledTimes();
                // Timeline offsets are in bytes, and dividing by bytes per element gives an
                // element index. For example, offset 4096 with 16-byte elements is element 256.
                // Index 1 is used because entry 0 is the start itself.
                nextOffset = offsets[nextTLEntryIdx] / hi.getBPE();
                lastOffset = offsets[lastTLEntryIdx] / hi.getBPE();
                startTime = times[0];
                nextTLTime = times[nextTLEntryIdx];
                nextOutTime = new Time(startTime);

                if (debug) debugOpen();

                hi.deleteTimeLineKeywords(); // the output is aligned, so the input timeline no longer applies
            }
        }

        ho = MA.getDataFile("OUT", hi,0);
        ho.open();
        inElemNum = 0;

        // get the optional pad keyword (double); not yet used
        pad = MA.getD("PAD", pad);
        if (pad != 0.) {
            M.info("PAD keyword not supported yet - pad is 0");
            pad = 0.;
        }
        // One element per read, so each process call handles exactly one element and inElemNum
        // counts elements.
        xfer = 1;

        dbi = hi.getDataBuffer(xfer);
        dbpad = dbi.copy();
        return 0;
    }

    @Override
    public int process() {
        // The process rules apply ONLY to files where fileDoAlign is set to be true
        // all pipe files will just be time aligned (pipeDoAlign is to true)
        int n = hi.read(dbi); // the number of elements read into dbi; xfer can be 0 if at end of input file
        if (n == 0) {
            return -1;          // eof of input file
        } else if (n < 0) {
            return 9;           // closepipe
        }

        if (hi.isPipe()) {
            return processPipe(n);

        } else {
            return processFile(n);
        }
    }

    private int processPipe(int n) {
        Time actualEntryTime = null; // the time of a time aligned output
        /*
         the primitive does all timeline assessments;
         match the time of the lead elemental output and the first timeline time,
         then process the actual input data into the output for all input
         */
        if (startTime == null && hiTL != null && hiTL.getSize() == 1) {
            times = hiTL.getTimes();
            startTime = times[0];
            nextOutTime = new Time(startTime);
            nextTLEntryIdx = 1;
        }
        if (pipeDoAlign) {
            // P1                
            if (thisElemTime == null) {
                this.thisElemTime = new Time(this.startTime);
            } else {
                // The size reaching nextTLEntryIdx + 1 means a new timeline entry has arrived, and
                // its time replaces the running estimate. Otherwise the element time advances one
                // delta from the previous element.
                if (hiTL.getSize() == nextTLEntryIdx + 1) { // use latest time from time line
                    times = hiTL.getTimes();
                    thisElemTime = times[nextTLEntryIdx];
                    if (debug) System.out.println("timeline time:" + thisElemTime);
                    nextTLEntryIdx++;
                } else {
                    thisElemTime.addSec(delta);
                }
            }
            //P1
            actualEntryTime = new Time(nextOutTime);

            if (debug) debugProcess("process", actualEntryTime, false, false, true);

            // if the current time entry is less than the next expected time, skip output  
            if (thisElemTime.diff(actualEntryTime) < -hiTL.getTolerance()) {
                if (debug) debugProcess(hi.filename + " element back in time (current delta time " + actualEntryTime + ")", actualEntryTime, false, false, true);
                // move the samples into the void, as the time is within the previous sample interval
                return 0;
            } else {
                // time alignment output for valid data is done
                // start with 1 sample interval advance //P2
                nextOutTime.addSec(delta);
                if (debug) debugProcess("else", actualEntryTime, true, false, true);

                // Example with delta 1 s, current slot 10 s and element time 13 s: pads fill slots
                // 10, 11 and 12 s, then the element goes into slot 13 s. Each pad has the same
                // element count n as the read.
                while (nextOutTime.diff(thisElemTime) <= hiTL.getTolerance()) { // insert padding in initial positions until the nextOutTime is within delta sample time
                    if (debug) System.out.println("nextOutTime:" + nextOutTime + " thisElemTime:" + thisElemTime);
                    // need to generated filler elem as nextOutTime is less than the next time entry

                    // Choose here if one is to write pad or the latest input number of elements/samples///
                    ho.write(dbpad, n);
                    if (debug) debugProcess("padding while at write", actualEntryTime, true, true, true);
                    outElemNum++;

                    actualEntryTime = new Time(nextOutTime);
                    nextOutTime.addSec(delta);
                    if (debug) debugProcess("padding while at end", actualEntryTime, true, true, false);
                }
                ho.write(dbi, n);
                if (debug) debugProcess("else write", actualEntryTime, false, true, true);
                outElemNum++;
            }
        } else {
            if (debug & fileDoAlign) {
                debugProcess("regular write start in elem " + elem, actualEntryTime, false, false, true);
            }
            ho.write(dbi, n);

            // fileDoAlign is always false for a pipe, so on this path a pipe element is only
            // copied.
            if (fileDoAlign) {
                //P2
                outElemNum++;

                // advance 1 delta sample interval
                nextOutTime.addSec(delta);
                actualEntryTime = new Time(nextOutTime);

                if (debug) debugProcess("regular write end", actualEntryTime, true, true, false);
            }
        }

        inElemNum++;
        if (debug) {
            System.out.println("-----------------------------------");
        }

        return 0;
    }

    private int processFile(int n) {
        Time actualEntryTime = null; // the time of a time aligned output
        /*
         the primitive does all timeline assessments;
         match the time of the lead elemental output and the first timeline time,
         then process the actual input data into the output for all input
         */ // P0
        if (fileDoAlign) {
            // P1                
            if (thisElemTime == null) {
                this.thisElemTime = new Time(this.startTime);
            } else {
                // Only the element whose index equals the next timeline offset takes its time from
                // the timeline. Every other element is the previous time plus delta.
                if (!beyondTLEntries && inElemNum == nextOffset) {
                    thisElemTime = times[nextTLEntryIdx]; // using time from time line
                } else {
                    thisElemTime.addSec(delta);
                }
            }

            //P1
            actualEntryTime = new Time(nextOutTime);
            if (debug) debugProcess("process", actualEntryTime, false, false, true);
        }

        // if the current time entry is less than the next expected time, skip output  
        if (fileDoAlign && thisElemTime.diff(actualEntryTime) < -hiTL.getTolerance()) {
            if (debug) debugProcess(hi.filename + " element back in time (current delta time " + actualEntryTime + ")", actualEntryTime, false, false, true);
            // move the samples into the void, as the time is within the previous sample interval
            // also must test if we are at the next TL element, as files are initially processed for the timeLine.
            if (inElemNum == nextOffset && nextTLTime.diff(actualEntryTime) < -hiTL.getTolerance()) {
                beyondTLEntries = ++nextTLEntryIdx > lastTLEntryIdx;
                if (!beyondTLEntries) {
                    nextOffset = offsets[nextTLEntryIdx] / hi.getBPE();
                    nextTLTime = times[nextTLEntryIdx];
                }
            }
        } else if (!fileDoAlign || beyondTLEntries || inElemNum < nextOffset || inElemNum > lastOffset) {
            if (debug & fileDoAlign) {
                debugProcess("regular write start in elem " + elem, actualEntryTime, false, false, true);
            }
            ho.write(dbi, n);

            if (fileDoAlign) {
                //P2
                outElemNum++;

                // advance 1 delta sample interval
                nextOutTime.addSec(delta);
                actualEntryTime = new Time(nextOutTime);

                if (debug) debugProcess("regular write end", actualEntryTime, true, true, false);
            }
        } else { //P2                
            nextOutTime.addSec(delta);
            if (debug) debugProcess("else", actualEntryTime, true, false, true);

            // Unlike pipes, the loop compares against the timeline entry's time, not the element
            // time.
            while (nextOutTime.diff(nextTLTime) <= hiTL.getTolerance()) { // insert padding in initial positions until the nextOutTime is within delta sample time
                // need to generated filler elem as nextOutTime is less than the next time entry

                // Choose here if one is to write pad or the latest input number of elements/samples///
                ho.write(dbpad, n);
                if (debug) debugProcess("padding while at write", actualEntryTime, true, true, true);
                outElemNum++;

                // the difference here for a file is to use the nextTLTime
                actualEntryTime = new Time(nextOutTime);
                nextOutTime.addSec(delta);

                if (debug) debugProcess("padding while at end", actualEntryTime, true, true, false);
            }

            ho.write(dbi, n);
            if (debug) debugProcess("else write", actualEntryTime, false, true, true);
            outElemNum++;

            // must now advance to the next time from the timeline, 
            // so the handling of the prev time entry is delayed to be handled in the path above
            // in the P2 code section 
            nextTLEntryIdx++;
            if (nextTLEntryIdx <= lastTLEntryIdx) {
                nextOffset = offsets[nextTLEntryIdx] / hi.getBPE();
                nextTLTime = times[nextTLEntryIdx];
            } else {
                // Once every entry is used, all remaining elements go down the plain copy path.
                beyondTLEntries = true;
            }
        }

        inElemNum++;
        if (debug) {
            System.out.println("-----------------------------------");
        }
        return 0;
    }

    @Override
    public int close() {
        hi.close();
        ho.close();
        return 0;
    }

    // debug print information.
    private void debugOpen() {
        System.out.println(this.hi.filename + " start offset:" + nextOffset);
        System.out.println("offsets:" + Arrays.toString(offsets));
        System.out.println("times:" + Arrays.toString(times));
        System.out.println("startTime:" + startTime);
        System.out.println("last offset:" + lastOffset + " lastTLEntryIdx:" + lastTLEntryIdx + " value:" + offsets[lastTLEntryIdx]);
    }

    // Convenient method for debug.
    private void debugProcess(String portion, Time actualEntryTime, boolean updatedNextOut, boolean wrote, boolean lf) {
        if (lf) {
            System.out.println();
        }
        if (wrote) {
            System.out.println("W: " + portion + " outElemNum:" + outElemNum + " output entry time:" + actualEntryTime);
        }
        System.out.println(portion + " inElemNum:" + inElemNum + " the time of the element read in:" + thisElemTime);
        System.out.println(portion + " next TL entry offset:" + nextOffset + " next TL entry time " + nextTLTime);
        if (updatedNextOut) {
            System.out.println("* updated nextOutTime:" + nextOutTime);
        } else {
            System.out.println("-> current nextOutTime:" + nextOutTime);
        }
    }

}
