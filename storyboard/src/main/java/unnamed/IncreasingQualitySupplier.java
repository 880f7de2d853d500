/*
 * Offers one data source that, for each request, asks a list of suppliers for sources and shows
 * the best result so far. get creates an AggregateDataSource, which starts the sources now or on
 * first use and subscribes a ResultObserver per index. The observers route callbacks into
 * setSuccessAt or setFailureAt. Those calls move currentIndex toward 0 as better sources report,
 * close the sources passed over, publish the current source's extras and finality, and report the
 * failure once every source has finished. results holds the sources by index under the aggregate's
 * lock, and close empties it.
 */
package unnamed;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.internal.Objects;
import com.facebook.common.internal.Preconditions;
import com.facebook.common.internal.Supplier;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Combines several suppliers in priority order, with index 0 highest. The aggregate exposes the
 * result of whichever source sits at currentIndex.
 */
public class IncreasingQualitySupplier implements Supplier {
    /**
     * Holds Supplier elements whose get must return a DataSource, since ensureStarted casts to it.
     */
    public final List suppliers;
    public final boolean lazy;

    public IncreasingQualitySupplier(List source, boolean lazy) {
        // The list must contain at least one supplier. It is stored by reference, so equality,
        // hashing and later reads follow the caller's list.
        Preconditions.checkArgument(!source.isEmpty(), "List of suppliers is empty!");
        this.suppliers = source;
        this.lazy = lazy;
    }

    @Override
    public DataSource get() {
        // Each call builds a new aggregate. In eager mode this starts every supplier at once.
        return new AggregateDataSource();
    }

    /**
     * Only the supplier lists are compared; the lazy flag is ignored here and in hashCode.
     */
    @Override
    public boolean equals(Object rhs) {
        if(rhs == this) {
            return true;
        } else if(!(rhs instanceof IncreasingQualitySupplier)) {
            return false;
        } else {
            IncreasingQualitySupplier other = (IncreasingQualitySupplier)rhs;
            return Objects.equal(this.suppliers, other.suppliers);
        }
    }

    @Override
    public int hashCode() {
        return this.suppliers.hashCode();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this).add("list", this.suppliers).toString();
    }

    public static IncreasingQualitySupplier create(List dataSuppliers, boolean lazy) {
        return new IncreasingQualitySupplier(dataSuppliers, lazy);
    }

    public static boolean isLazy(IncreasingQualitySupplier supplier) {
        return supplier.lazy;
    }

    public static List getSuppliers(IncreasingQualitySupplier supplier) {
        return supplier.suppliers;
    }

    /**
     * Per-request aggregate that keeps one source per supplier and switches to higher-priority
     * sources as they report.
     */
    public class AggregateDataSource extends ListenableResult {
        /**
         * Number of suppliers, fixed when the sources start; the target that finishedCount must
         * reach.
         */
        public int count;
        /**
         * Null until ensureStarted runs. It counts every call of setSuccessAt and setFailureAt, so
         * intermediate results from one source count as well.
         */
        public AtomicInteger finishedCount;
        /**
         * Set only by setFailureAt for index 0, together with failureExtras.
         */
        public Throwable lastError;
        public Map failureExtras;
        /**
         * Sources by supplier index. A slot is null once taken, and the list itself is null before
         * start and after close.
         */
        public ArrayList results;
        /**
         * Index of the source whose result is shown; it changes only inside closeOutdated, under
         * the lock.
         */
        public int currentIndex;

        public AggregateDataSource() {
            // Lazy mode defers starting until the first getResult, hasResult or close.
            if(!IncreasingQualitySupplier.isLazy(IncreasingQualitySupplier.this)) {
                this.ensureStarted();
            }
        }

        /**
         * Null while currentIndex equals count or after close, since peekResult returns null out
         * of range or with no list.
         */
        private synchronized DataSource getCurrent() {
            return this.peekResult(this.currentIndex);
        }

        /**
         * These static forwarders let the inner observer reach the setters; they add no logic.
         */
        public static void notifyFailure(AggregateDataSource agg, int dataSourceIndex, DataSource dataSource) {
            agg.setFailureAt(dataSourceIndex, dataSource);
        }

        public static void notifySuccess(AggregateDataSource agg, int dataSourceIndex, DataSource dataSource) {
            agg.setSuccessAt(dataSourceIndex, dataSource);
        }

        private void closeQuietly(DataSource dataSource) {
            if(dataSource != null) {
                dataSource.close();
            }

        }

        /**
         * Double-checked start: a non-null finishedCount marks the aggregate as started, so
         * sources are requested at most once.
         */
        public final void ensureStarted() {
            if(this.finishedCount == null) {
                synchronized(this) {
                    if(this.finishedCount == null) {
                        this.finishedCount = new AtomicInteger(0);
                        // currentIndex starts one past the last source, so nothing is current
                        // until a source reports.
                        this.currentIndex = this.count = IncreasingQualitySupplier.getSuppliers(IncreasingQualitySupplier.this).size();
                        this.results = new ArrayList(this.count);

                        Supplier supplier;
                        DataSource dataSource;
                        for(int i = 0; i < this.count; ++i) {
                            supplier = (Supplier)IncreasingQualitySupplier.getSuppliers(IncreasingQualitySupplier.this).get(i);
                            dataSource = (DataSource)supplier.get();
                            this.results.add(dataSource);
                            // The direct executor runs callbacks on whichever thread completes the
                            // source.
                            dataSource.subscribe(new IncreasingQualitySupplier.AggregateDataSource.ResultObserver(i), CallerThreadExecutor.getInstance());
                            // Requesting stops at the first source that is already done, so
                            // lower-priority suppliers are never asked.
                            if(dataSource.hasResult()) {
                                return;
                            }
                        }

                    }
                }
            }
        }

        /**
         * The slot is nulled rather than removed so that other indices stay valid. This returns
         * null after close or for an index out of range.
         */
        public final synchronized DataSource takeResult(int index) {
            return this.results != null && index < this.results.size()?(DataSource)this.results.set(index, null):null;
        }

        public final synchronized DataSource peekResult(int index) {
            // Unlike takeResult, this leaves the slot filled.
            return this.results != null && index < this.results.size()?(DataSource)this.results.get(index):null;
        }

        /**
         * The failure is published only after every supplier has reported and index 0 left an
         * error. For example, 3 suppliers need 3 reports.
         */
        public final void checkAllFinished() {
            // incrementAndGet keeps the count exact across threads; only the report that reaches
            // count exactly can publish.
            if(this.finishedCount.incrementAndGet() == this.count && this.lastError != null) {
                this.setExceptionWithExtras(this.lastError, this.failureExtras);
            }

        }

        /**
         * If the reporting source still sits in its slot and is not current, it becomes current
         * when nothing is current yet, or when testLater holds and it outranks the current one.
         * Sources between the old current and the new one are then closed. For example, with
         * current 3 and new 1, slots 3 and 2 are closed. When the current source is kept, index
         * becomes oldCurrent and nothing is closed. An index equal to count yields null, which
         * closeQuietly skips.
         */
        public final void closeOutdated(int index, DataSource dataSource, boolean testLater) {
            int oldCurrent;
            synchronized(this) {
                oldCurrent = this.currentIndex;
                DataSource replacement = this.peekResult(index);
                if(dataSource != replacement || index == this.currentIndex) {
                    return;
                }

                // Keep the current result unless there is none yet or a finished source of higher priority arrived
                if(this.getCurrent() != null && (!testLater || index >= this.currentIndex)) {
                    index = oldCurrent;
                } else {
                    this.currentIndex = index;
                }
            }

            // Runs outside the lock; takeResult locks per slot, and closeQuietly skips the null
            // from an emptied or closed list.
            for(int i = oldCurrent; i > index; --i) {
                this.closeQuietly(this.takeResult(i));
            }

        }

        /**
         * Example: source 2 fails while source 0 is current; replaceResult takes slot 2 and it is
         * closed, and because the index is not 0 only finishedCount grows.
         */
        public final void setFailureAt(int index, DataSource dataSource) {
            // The returned source is closed. That is null for the current source, so the current
            // source stays open.
            DataSource replaced = this.replaceResult(index, dataSource);
            this.closeQuietly(replaced);
            // Only the first supplier's failure and extras feed the final error.
            if(index == 0) {
                // Both values are read from the failed source at the moment it reports.
                this.lastError = dataSource.getFailureCause();
                this.failureExtras = dataSource.getExtras();
            }

            this.checkAllFinished();
        }

        /**
         * Example with three suppliers, so currentIndex starts at 3. Source 2 reports an
         * intermediate result: getCurrent is null, so currentIndex becomes 2, the loop takes only
         * the empty slot 3, and the result is published as not final. Source 0 then reports a
         * finished result: testLater holds and 0 outranks 2, so currentIndex becomes 0, slots 2
         * and 1 are closed, and the result is published as final.
         */
        public final void setSuccessAt(int index, DataSource dataSource) {
            // A null result is published only if this source became current. It is marked final
            // only for a final source at index 0.
            this.closeOutdated(index, dataSource, dataSource.isFinished());
            if(dataSource == this.getCurrent()) {
                this.setResult(null, index == 0 && dataSource.isFinished(), dataSource.getExtras());
            }

            this.checkAllFinished();
        }

        public final synchronized DataSource replaceResult(int dataSourceIndex, DataSource newDataSource) {
            // The current source is never handed back for closing. A source still in its slot is
            // taken out; any other is returned as is.
            if(newDataSource == this.getCurrent()) {
                return null;
            } else {
                // Example: a failed source still in its slot is taken and returned for closing;
                // one already taken out is returned as it is and closed again.
                return this.peekResult(dataSourceIndex) == newDataSource?this.takeResult(dataSourceIndex):newDataSource;
            }
        }

        @Override
        public synchronized Object getResult() {
            if(IncreasingQualitySupplier.isLazy(IncreasingQualitySupplier.this)) {
                this.ensureStarted();
            }

            DataSource current = this.getCurrent();
            // The aggregate's own result is not used; every read goes to the current source.
            return current != null?current.getResult():null;
        }

        @Override
        public synchronized boolean hasResult() {
            if(IncreasingQualitySupplier.isLazy(IncreasingQualitySupplier.this)) {
                this.ensureStarted();
            }

            DataSource current = this.getCurrent();
            return current != null && current.hasResult();
        }

        @Override
        public boolean close() {
            if(IncreasingQualitySupplier.isLazy(IncreasingQualitySupplier.this)) {
                this.ensureStarted();
            }

            ArrayList aggregated;
            synchronized(this) {
                // When super.close reports false, nothing is taken or closed here.
                if(!super.close()) {
                    return false;
                }

                aggregated = this.results;
                // With results null, later reports find no slot and return early, and getCurrent
                // yields null.
                this.results = null;
            }

            if(aggregated != null) {
                // Sources are closed after the lock is released; slots already taken are null and
                // skipped.
                for(int i = 0; i < aggregated.size(); ++i) {
                    this.closeQuietly((DataSource)aggregated.get(i));
                }
            }

            return true;
        }

        public class ResultObserver implements DataSubscriber {
            /**
             * The supplier index this observer reports under, fixed at subscribe time.
             */
            public int index;

            public ResultObserver(int index) {
                this.index = index;
            }

            @Override
            public void onProgressUpdate(DataSource dataSource) {
                // Only the highest-priority source drives progress.
                if(this.index == 0) {
                    // Progress from other sources is dropped, even when one of them is current.
                    AggregateDataSource.this.setProgress(dataSource.getProgress());
                }

            }

            @Override
            public void onCancellation(DataSource dataSource) {
            }

            @Override
            public void onNewResult(DataSource dataSource) {
                // A source with a result may become current. A finished source without one is
                // handled as a failure.
                if(dataSource.hasResult()) {
                    AggregateDataSource.notifySuccess(AggregateDataSource.this, this.index, dataSource);
                } else if(dataSource.isFinished()) {
                    AggregateDataSource.notifyFailure(AggregateDataSource.this, this.index, dataSource);
                }

            }

            @Override
            public void onFailure(DataSource dataSource) {
                AggregateDataSource.notifyFailure(AggregateDataSource.this, this.index, dataSource);
            }
        }

    }

}
