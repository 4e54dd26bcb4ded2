package cz.galrirex.telemagazyn;

/**
 * Paid extras. The ordinal indexes the resource arrays ExtraFeaturesPIds, ExtraFeaturesPIds2,
 * ExtraFTypes, ExtraFeaturesNames, ExtraFeaturesDuration and ExtraFeaturesDescs, so their order
 * must follow this one.
 */
public enum ExtraType {
	/**
	 * Inserting a value shifts every later index into the resource arrays.
	 */
	AdFreeMonth,
	OfflineDownload,
	Sync,
	ListMaking,
	HityDniaWeek,
	TwoWeekProgram,
	AllChannels,
	PremiumMonth,
	PremiumYear
}
