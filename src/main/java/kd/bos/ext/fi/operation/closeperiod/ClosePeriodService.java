/*
 * Holds the close-period data types. BookVO fixes a book's current period id when it is
 * constructed. CloseData wraps one BookVO together with the close period, the next period and the
 * general-ledger-opened flag, and those three are filled after construction through setters.
 */
package kd.bos.ext.fi.operation.closeperiod;

/**
 * 结账服务：结账数据
 *
 */
public class ClosePeriodService {

    /**
     * 账簿，当前期间
     */
    public static class BookVO {
        private final long curPeriodId;

        public BookVO(long curPeriodId) {
            this.curPeriodId = curPeriodId;
        }

        public long getCurPeriodId() {
            return curPeriodId;
        }
    }

    /**
     * 某组织、账簿类型的结账数据：账簿，结账期间，下一期间，是否总账已打开期间
     */
    public static class CloseData {
        private final BookVO bookVO;
        /**
         * These are primitive fields, so they read as 0 and false until their setters are called.
         */
        private long closePeriodId;
        private long nextPeriodId;
        private boolean glOpenedPeriod;

        public CloseData(BookVO bookVO) {
            this.bookVO = bookVO;
        }

        public BookVO getBookVO() {
            return bookVO;
        }

        public long getClosePeriodId() {
            return closePeriodId;
        }

        public void setClosePeriodId(long closePeriodId) {
            this.closePeriodId = closePeriodId;
        }

        public long getNextPeriodId() {
            return nextPeriodId;
        }

        public void setNextPeriodId(long nextPeriodId) {
            this.nextPeriodId = nextPeriodId;
        }

        public boolean isGLOpenedPeriod() {
            return glOpenedPeriod;
        }

        public void setGLOpenedPeriod(boolean glOpenedPeriod) {
            this.glOpenedPeriod = glOpenedPeriod;
        }
    }
}
