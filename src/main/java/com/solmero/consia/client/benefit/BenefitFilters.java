package com.solmero.consia.client.benefit;

import com.solmero.consia.AppEnums.ConnectionStatus;
import com.solmero.consia.data.ConsiaDatabase;
import com.solmero.consia.data.jpa.entities.EventEntity;
import com.solmero.consia.logging.Logger;
import com.solmero.consia.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Filters over idle gaps that narrow the gap list by mobile data spans, battery events,
 * recalibration periods or app activity.
 */
public class BenefitFilters {
	private static final Logger logger = LoggerFactory.getLogger();
	
	/**
	 * This method filters out all gaps that are not when mobile data
	 * is on.
	 * 
	 * @param consiaDatabase
	 * @param calcStart
	 * @param calcEnd
	 * @param gaps
	 * 
	 * @return
	 */
	public static List<GapIdleInfo> filterMobileDataEventsInGaps(final ConsiaDatabase consiaDatabase,
			final long calcStart, final long calcEnd, final List<GapIdleInfo> gaps) {
		final List<Long> connectsOn = BenefitQuery.getMobileConnectivityTimes(consiaDatabase, calcStart, calcEnd,
				ConnectionStatus.CONNECTED.name());
		final List<Long> connectsOff = BenefitQuery.getMobileConnectivityTimes(consiaDatabase, calcStart, calcEnd,
				ConnectionStatus.DISCONNECTED.name());
		
		// Connects and disconnects are merged into one time-ordered map so spans can be built in a
		// single pass.
		final Map<Long, List<ConnectionStatus>> mobileUsageTimes = timeSortConnectionTimes(connectsOn, connectsOff);
		final List<ConnectionSpan> mobileConnectedSpans = determineMobileConnectionSpans(mobileUsageTimes, calcStart, calcEnd);
		// With no spans found inside the window, fall back to the latest events overall: if the
		// most recent one is a connect, the whole window counts as connected.
		if (mobileConnectedSpans.isEmpty()) {
			if (isCalcPeriodInOngoingConnectedEvent(consiaDatabase, calcStart, calcEnd)) {
				mobileConnectedSpans.add(new ConnectionSpan(calcStart, calcEnd));
			}
		}
		final List<GapIdleInfo> responseGapList = filterMobileDataEventsInGaps(gaps, mobileConnectedSpans);
		
		return responseGapList;
	}
	
	/**
	 * Keep only the idle gaps that fall entirely within a data connected span
	 * 
	 * @param gapIdles
	 * @param mobileConnectedSpans
	 * 
	 * @return
	 */
	private static List<GapIdleInfo> filterMobileDataEventsInGaps(final List<GapIdleInfo> gapIdles,
			final List<ConnectionSpan> mobileConnectedSpans) {
		final List<GapIdleInfo> newGaps = new ArrayList<GapIdleInfo>();
		for (GapIdleInfo g : gapIdles) {
			if (g == null) {
				continue;
			}
			
			// A gap must lie wholly inside one span; a gap that crosses the end of one span into
			// the next is dropped.
			final ConnectionSpan c = isGapInMobileDataOnInterval(g.getStartTime(), g.getEndTime(), mobileConnectedSpans);
			if (c != null) {
				// g2 is the same object as g, so setConnectionSpan changes the caller's gap; only
				// the returned list leaves gaps out.
				GapIdleInfo g2 = g;
				g2.setConnectionSpan(c);
				newGaps.add(g2);
			}
		}
		
		return newGaps;
	}

	/**
	 * Check whether this interval is when mobile connection is ON
	 * @param startTime
	 * @param endTime
	 * @param mobileConnectedSpans
	 * 
	 * @return
	 */
	private static ConnectionSpan isGapInMobileDataOnInterval(final Long startTime, final Long endTime, 
			final List<ConnectionSpan> mobileConnectedSpans) {
		for (ConnectionSpan c : mobileConnectedSpans) {
			if (c == null) {
				continue;
			}
			
			// Both bounds are inclusive: a gap 100..200 fits a span 100..200. The first containing
			// span is returned.
			if (startTime >= c.getStartTime()
					&& endTime <= c.getEndTime()) {
				return c;
			}
		}
		
		return null;
	}
	
	/**
	 * Takes the mobile usage times map and returns the periods in which 
	 * the mobile data connection is ON
	 * 
	 * @param mobileUsageTimes
	 * @param calcStart
	 * @param calcEnd
	 * 
	 * @return
	 */
	public static List<ConnectionSpan> determineMobileConnectionSpans(
			final Map<Long, List<ConnectionStatus>> mobileUsageTimes, final long calcStart, final long calcEnd) {
		List<ConnectionSpan> cSpans = new ArrayList<ConnectionSpan>();
		long startTime = -1L;
		// status of the currently open connected span, null when none is open
		ConnectionStatus firstKey = null;
		// status of the last entry seen
		ConnectionStatus lastKey = null;
		// DISCONNECTED once a disconnect was seen after the last connect
		ConnectionStatus lastCStatus = null;
		
		// An empty map yields an empty list, which the public caller treats as no transitions in
		// the window.
		if (mobileUsageTimes.size() > 0) {
			List<ConnectionSpan> isOnlyConnected = isOnlyConnectedState(mobileUsageTimes, calcEnd);
			List<ConnectionSpan> isOnlyDisconnected = isOnlyDisconnectedState(mobileUsageTimes, calcStart);
			// A window with only one kind of event is handled by the helpers; mixed events go
			// through the walk below.
			if (isOnlyConnected.size() != 0 || isOnlyDisconnected.size() != 0) {
				if (isOnlyConnected.size() > 0) {
					return isOnlyConnected;
				} else if (isOnlyDisconnected.size() > 0) {
					return isOnlyDisconnected;
				}
			} else {
				for (Map.Entry<Long, List<ConnectionStatus>> c : mobileUsageTimes.entrySet()) {
					long timeKey = c.getKey();
					List<ConnectionStatus> connEnums = c.getValue();
					if (connEnums != null) {
						// Only the first status at a timestamp is read; when a connect and a
						// disconnect share a time, CONNECTED was added first and wins.
						ConnectionStatus connStat = connEnums.get(0);
						lastKey = connStat;
						if (connStat != null) {
							if (connStat.equals(ConnectionStatus.CONNECTED)) {
								// Repeated connects keep the earliest start of the open span.
								if (firstKey == null) {
									startTime = timeKey;
									firstKey = connStat;
								}
								lastCStatus = null;
							} else if (connStat.equals(ConnectionStatus.DISCONNECTED)) {
								if (firstKey != null && firstKey.equals(ConnectionStatus.CONNECTED)) {
									cSpans.add(new ConnectionSpan(startTime, timeKey));
									firstKey = null;
								} else if (timeKey > calcStart && lastCStatus == null) {
									cSpans.add(new ConnectionSpan(calcStart, timeKey));
								}
								lastCStatus = connStat;
							}
						}
					}
				}
				
				// A trailing connect leaves a span open to calcEnd. Example: C@100, D@200, C@300
				// with calcEnd 500 give 100..200 and 300..500.
				if (lastKey != null && lastKey.equals(ConnectionStatus.CONNECTED)) {
					cSpans.add(new ConnectionSpan(startTime, calcEnd));
				}
			} 
		}
		
		return cSpans;
	}

	/**
	 * True when the latest connect ever recorded is later than the latest disconnect. No connect
	 * gives false, a connect with no disconnect gives true, equal times give false.
	 */
	private static boolean isCalcPeriodInOngoingConnectedEvent(ConsiaDatabase consiaDatabase, long calcStart,
			long calcEnd) {
		final EventEntity connectSpan = BenefitQuery.getMostRecentMobileEventByDetail(consiaDatabase, ConnectionStatus.CONNECTED.name());
		final EventEntity disconnectSpan = BenefitQuery.getMostRecentMobileEventByDetail(consiaDatabase, ConnectionStatus.DISCONNECTED.name());
		
		if (connectSpan == null) {
			return false;
		} else if (disconnectSpan == null) {
			return true;
		} else {
			return connectSpan.getStartDate() > disconnectSpan.getStartDate() ? true : false;
		}
	}

	/**
	 * Returns one span from the first connect to calcEnd when no entry is DISCONNECTED, otherwise
	 * an empty list. Only the first status per timestamp is checked.
	 */
	private static List<ConnectionSpan> isOnlyConnectedState(
			final Map<Long, List<ConnectionStatus>> mobileUsageTimes, long calcEnd) {
		long interval_start = -1;
		boolean isOnlyConnected = true;
		final List<ConnectionSpan> cSpans = new ArrayList<ConnectionSpan>();

		for (Map.Entry<Long, List<ConnectionStatus>> c : mobileUsageTimes.entrySet()) {
			List<ConnectionStatus> connStatus = c.getValue();
			if (connStatus != null) {
				ConnectionStatus cStatus = connStatus.get(0);
				if (cStatus != null) {
					if (cStatus.equals(ConnectionStatus.DISCONNECTED)) {
						isOnlyConnected = false;
					} else if (interval_start == -1) {
						interval_start = c.getKey();
					}
				}
			}
		}
		
		if (isOnlyConnected) {
			cSpans.add(new ConnectionSpan(interval_start, calcEnd));
		}
		
		return cSpans;
	}

	/**
	 * When no entry is CONNECTED, data is taken to have been on from calcStart until the first
	 * disconnect. Example: calcStart 100 and a first disconnect at 250 give 100..250; a disconnect
	 * at 100 or earlier gives an empty list.
	 */
	private static List<ConnectionSpan> isOnlyDisconnectedState(
			final Map<Long, List<ConnectionStatus>> mobileUsageTimes, long calcStart) {
		long interval_start = -1;
		boolean isOnlyDisconnected = true;
		final List<ConnectionSpan> cSpans = new ArrayList<ConnectionSpan>();

		for (Map.Entry<Long, List<ConnectionStatus>> c : mobileUsageTimes.entrySet()) {
			List<ConnectionStatus> connStatus = c.getValue();
			if (connStatus != null) {
				ConnectionStatus cStatus = connStatus.get(0);
				if (cStatus != null) {
					if (cStatus.equals(ConnectionStatus.CONNECTED)) {
						isOnlyDisconnected = false;
					} else if (interval_start == -1) {
						interval_start = c.getKey();
					}
				}
			}
		}
		
		if (isOnlyDisconnected && interval_start > calcStart) {
			cSpans.add(new ConnectionSpan(calcStart, interval_start));
		}
		
		return cSpans;
	}

	/**
	 * This method sorts the connectivity related times and adds them
	 * to the map in a timestamp order
	 * 
	 * @param connectsOn
	 * @param connectsOff
	 * 
	 * @return
	 */
	private static Map<Long, List<ConnectionStatus>> timeSortConnectionTimes(
			final List<Long> connectsOn, final List<Long> connectsOff) {
		// TreeMap keeps keys ascending, so iteration is in time order. Connects are added before
		// disconnects, so a shared timestamp lists CONNECTED first.
		final Map<Long, List<ConnectionStatus>> unSortedMap = new TreeMap<Long, List<ConnectionStatus>>();
		if (connectsOn != null) {
			for (Long c : connectsOn) {
				List<ConnectionStatus> connStat;
				if (unSortedMap.containsKey(c)) {
					connStat = unSortedMap.get(c);
					connStat.add(ConnectionStatus.CONNECTED);
					unSortedMap.put(c, connStat);
				} else {
					connStat =  new ArrayList<ConnectionStatus>();
					connStat.add(ConnectionStatus.CONNECTED);
					unSortedMap.put(c, connStat);
				}
			}
		}
		
		if (connectsOff != null) {
			for (Long c : connectsOff) {
				List<ConnectionStatus> connStat;
				if (unSortedMap.containsKey(c)) {
					connStat = unSortedMap.get(c);
					connStat.add(ConnectionStatus.DISCONNECTED);
					unSortedMap.put(c, connStat);
				} else {
					connStat =  new ArrayList<ConnectionStatus>();
					connStat.add(ConnectionStatus.DISCONNECTED);
					unSortedMap.put(c, connStat);
				}
			}
		}
		
		return unSortedMap;
	}
	
	/**
	 * This method removes every gap that overlaps any of the given
	 * events in any way.
	 * 
	 * @param gapInfo
	 * As input this parameter passes in a list of gaps. Any gaps in this list that 
	 * overlap the events passed in as a parameter are removed from this 
	 * list before it is returned 
	 * @param bgEvents
	 * @return
	 */
	public static List<GapIdleInfo> filterBatteryEventsInGaps(List<GapIdleInfo> gapInfo, final List<IdleInfo> bgEvents) {
		// Removes from the caller's list in place and returns that same list.
		final List<GapIdleInfo> responseGapList = gapInfo;
		for (IdleInfo i : bgEvents) {
			if (i == null) {
				continue;
			}
			
			for (Iterator<GapIdleInfo> it = responseGapList.iterator(); it.hasNext();) {
				final GapIdleInfo g = it.next();
				if (g == null) {
					continue;
				}
				
				// Any overlap removes the gap, bounds inclusive: an event 50..100 removes a gap
				// 100..200.
				if ((i.getStartTime() >= g.getStartTime() && i.getStartTime() <= g.getEndTime())
						|| (i.getEndTime() >= g.getStartTime() && i.getEndTime() <= g.getEndTime())
						|| (i.getStartTime() >= g.getStartTime() && i.getEndTime() <= g.getEndTime())
						|| (i.getStartTime() <= g.getStartTime() && i.getEndTime() >= g.getEndTime())) {
					it.remove();
				}
			}
		}
		
		return responseGapList;	
	}

	/**
	 * Filter out all of the gap idle times for which any part of it
	 * overlaps with a recalibration period
	 * 
	 * @param gapIdleItems
	 * @param startRecalibrationTime
	 * @param endRecalibrationTime
	 * 
	 * @return
	 */
	public static List<GapIdleInfo> filterOutRecalibrationTimes(final List<GapIdleInfo> gapIdleItems,
			final long startRecalibrationTime, final long endRecalibrationTime) {
		// Removes from the caller's list in place and returns that same list.
		final List<GapIdleInfo> responseGapList = gapIdleItems;
		for (Iterator<GapIdleInfo> it = responseGapList.iterator(); it.hasNext();) {
			final GapIdleInfo g = it.next();
			
			if (g == null) {
				continue;
			}
			
			// the following logic is used to determine if this gap is overlapping 
			// at any interval with the recalibration period
			if ((startRecalibrationTime >= g.getStartTime() && startRecalibrationTime <= g.getEndTime())
					|| (endRecalibrationTime >= g.getStartTime() && endRecalibrationTime <= g.getEndTime())
					|| (startRecalibrationTime >= g.getStartTime() && endRecalibrationTime <= g.getEndTime())
					|| (startRecalibrationTime < g.getStartTime() && endRecalibrationTime > g.getEndTime())) {
				it.remove();
			}
		}
		
		return responseGapList;
	}
	
	/**
	 * If there are events from any app in a gap then that gap will be
	 * disregarded.
	 * 
	 * @param consiaDatabase
	 * @param gapIdleItems
	 * @return
	 */
	public static List<GapIdleInfo> filterOutGapsWithAppsPresent(final ConsiaDatabase consiaDatabase,
			final List<GapIdleInfo> gapIdleItems) {
		final List<GapIdleInfo> responseGapList = new ArrayList<GapIdleInfo>();
		// Queries the database once per gap and builds a new list, leaving the input list
		// unchanged.
		for (GapIdleInfo g : gapIdleItems) {
			if (g == null) {
				continue;
			}
			
			final boolean hasAppInGap = BenefitQuery.isAppEventInGap(consiaDatabase, g.getStartTime(), g.getEndTime());
			if (!hasAppInGap) {
				responseGapList.add(g);
			} else {
				logger.d("There are APP events in the gap: " + g + " so will disregard this gap");
			}
		}
		
		return responseGapList;
	}

}
