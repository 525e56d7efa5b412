package com.solmero.consia.data.dao.file;

import com.j256.ormlite.support.ConnectionSource;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.dao.StatsDao;
import com.solmero.consia.data.dao.StatsReplicator;
import com.solmero.consia.data.dao.jpa.JpaStatsDao;
import com.solmero.consia.data.exception.PersistenceException;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.sql.SQLException;

/**
 * Simple class that allows the app to replicate attributes between the database StatsDao and the
 * FileStatsDao. Each replication clears the target and inserts all stats of the source.
 */
public class StatsReplicatorImpl implements StatsReplicator {

    protected static final Logger logger = LoggerFactory.getLogger();

    private final ConsiaDatabase db;

    private StatsDao fileStatsDao;
    private JpaStatsDao jpaStatsDao;

    public StatsReplicatorImpl(final ConnectionSource connectionSource, final ConsiaDatabase db) {
        this.db = db;
    }

    /**
     * Copy the file stats into the database stats.
     *
     * @throws PersistenceException
     */
    @Override
    public void updateDbStatsIfNeeded() throws PersistenceException  {
        buildDaos();
        replicateStats(fileStatsDao, jpaStatsDao);
    }

    /**
     * Copy the Db stats into the file stats.
     *
     * @throws PersistenceException
     */
    @Override
    public void updateFileStatsIfNeeded() throws PersistenceException, SQLException {
        buildDaos();
        replicateStats(jpaStatsDao, fileStatsDao);
    }

    private static void replicateStats(StatsDao source, StatsDao target) throws PersistenceException {
        // Delete and insert are two separate writes. For the file target, an interruption between
        // them leaves an empty file, which startup refills with the default stats only. An empty
        // source leaves the target empty.
        target.delete();
        target.batchInsert(source.get());
    }

    private void buildDaos() throws PersistenceException {
        try {
            if (jpaStatsDao == null) {
                jpaStatsDao = new JpaStatsDao(this.db.getConnectionSource(), this.db);
            }
            if (fileStatsDao == null) {
                fileStatsDao = FileStatsDao.getInstance();
                // The singleton may have loaded the file much earlier, so it is reloaded once when
                // first taken here; later replications reuse that cache.
                fileStatsDao.clearCache();
            }
        } catch (Exception e) {
            throw new PersistenceException("Failed to create stats daos ", e);
        }
    }

}
