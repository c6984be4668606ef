/*
 * Turns one ContextualEventData record into a set of event properties and passes them, with a UTC
 * timestamp, to TeltevikAnalyticsReporter.track. reportContextualEvent is the single entry point:
 * it drops the event when the configured verbosity is declared after Info, then adds groups of
 * properties chosen by the event's action through small predicate methods. Suggested and tapped
 * events get the phrase's asset kinds; selected and sent events get details of the first icon;
 * sentExternalContent events get the first icon with its selection origin. State is read from the
 * argument and from the private config singleton.
 */
package com.teltevik.analytics;

import com.teltevik.ITeltevikImageSpan;
import com.teltevik.IconData;
import com.teltevik.analytics.models.EventProperties;
import com.teltevik.analytics.utils.ContextualEventData;
import com.teltevik.data.AnimatedGifPhraseAssetInfoBuilder;
import com.teltevik.data.TeltevikConfiguration;
import com.teltevik.data.TeltevikPrivateConfig;
import com.teltevik.data.EmoticonsPhraseAssetBuilder;
import com.teltevik.data.Phrase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class ContextualEventReporter {

    /**
     * Actions whose reports carry message_id; contains compares with equals, which for enum
     * constants is identity.
     */
    private static final List<AnalyticsReporter.PhrasesEventAction> requiredMessageIdEvents = Arrays.asList(
        AnalyticsReporter.PhrasesEventAction.suggested,
        AnalyticsReporter.PhrasesEventAction.tapped,
        AnalyticsReporter.PhrasesEventAction.selected,
        AnalyticsReporter.PhrasesEventAction.sent,
        AnalyticsReporter.PhrasesEventAction.sentExternalContent
    );

    public static void reportContextualEvent(ContextualEventData contextualEventData){

        // Levels are compared by declaration order: any verbosity declared after Info suppresses
        // contextual events, while Info and anything before it lets them through.
        if(TeltevikPrivateConfig.getInstance().analyticsEventsVerbosity.ordinal() > TeltevikConfiguration.Verbosity.Info.ordinal()){
            return;
        }

        // Taken before the properties are built and passed to track, which uses it for both the
        // payload and its event-data context.
        final Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        final EventProperties props = new EventProperties();
        props.put("category", "contextual");
        // category and action are later moved out of props into the event-data context by the
        // evaluator in TeltevikAnalyticsReporter.
        props.put("action", contextualEventData.action.getEventReportName());

        if(requiredMessageIdEvents.contains(contextualEventData.action)){
            props.put("message_id", contextualEventData.messageId);
        }

        Phrase phrase = contextualEventData.phrase;
        if(phrase != null){
            props.put("phrase_name", contextualEventData.phrase.getName() );
            props.put("part_to_replace", contextualEventData.phrase.getPartToReplace() );
        }

        // index_in_message is sent for suggested, sent and sentExternalContent; a tapped event,
        // for example, has message_id but no index.
        if(isReportIndexInMessageRequired(contextualEventData)){
            props.put("index_in_message", contextualEventData.indexInMessage);
        }

        // Only suggested and tapped reach this, and nothing is added when phrase is null or has
        // neither asset builder.
        if(isReportAssetsRequired(contextualEventData)){
            addAssetsReportToProps(props, contextualEventData);
        }

        if(isReportPhraseLanguageRequired(contextualEventData)){
            // Phrase language is not reported
        }

        // For selected and sent the first icon's details are added, so a sent event carries
        // message_id, index_in_message and these fields together.
        if(isUserInteractedWithContentEvent(contextualEventData)){
            addUserInteractionEventProperties(props, contextualEventData);
        }

        // sentExternalContent fails the selected/sent check, so it gets only this icon group, with
        // origin in place of the auto-popup and reveal-more flags.
        if(isExternalConnectSent(contextualEventData)){
            addExternalContentEventProperties(props, contextualEventData);
        }

        TeltevikAnalyticsReporter.track(props, timestamp);
    }

    private static void addExternalContentEventProperties(EventProperties props, ContextualEventData contextualEventData) {
        final IconData[] icons = contextualEventData.icons;
        // Adds nothing when there are no icons; only icons[0] is reported even when several exist.
        if(icons == null || icons.length <= 0){
            return;
        }

        final IconData interactedAsset = icons[0];
        props.put("asset_type", interactedAsset.assetType.toString());
        props.put("provider_name", interactedAsset.assetProvider.toString());
        props.put("content_id", EventReporterCommonMedhods.extractAssetId(interactedAsset));
        // imageSpanMetadata is dereferenced without a null check, so it must be non-null whenever
        // icons is non-empty.
        props.put("origin", contextualEventData.imageSpanMetadata.iconSelectionOrigin);

        // unicode_representation is added only for emoji assets.
        if(interactedAsset.isEmoji()){
            props.put("unicode_representation", interactedAsset.getUnicodeRepresentation());
        }

    }

    private static boolean isExternalConnectSent(ContextualEventData contextualEventData) {
        return contextualEventData.action == AnalyticsReporter.PhrasesEventAction.sentExternalContent;
    }

    private static void addUserInteractionEventProperties(EventProperties props, ContextualEventData contextualEventData) {
        final IconData[] icons = contextualEventData.icons;
        if(icons == null || icons.length <= 0){
            return;
        }

        final IconData interactedAsset = icons[0];
        props.put("asset_type", interactedAsset.assetType.toString());
        props.put("provider_name", interactedAsset.assetProvider.toString());
        props.put("content_id", EventReporterCommonMedhods.extractAssetId(interactedAsset));
        // True only when the icon was picked through the ContextualAuto origin; imageSpanMetadata
        // must be non-null here as well.
        props.put("from_auto_popup",
                contextualEventData.imageSpanMetadata.iconSelectionOrigin == ITeltevikImageSpan.IconSelectionOrigin.ContextualAuto);
        props.put("from_reveal_more", contextualEventData.isFromRevealMore());

        // Position and total are copied unchanged from the data record.
        props.put("asset_index", contextualEventData.position);
        props.put("asset_index_out_of", contextualEventData.outOf);
    }

    private static boolean isUserInteractedWithContentEvent(ContextualEventData contextualEventData) {
        final AnalyticsReporter.PhrasesEventAction action = contextualEventData.action;
        return action == AnalyticsReporter.PhrasesEventAction.selected || action == AnalyticsReporter.PhrasesEventAction.sent;
    }

    private static boolean isReportAssetsRequired(ContextualEventData contextualEventData) {
        final AnalyticsReporter.PhrasesEventAction action = contextualEventData.action;
        return action == AnalyticsReporter.PhrasesEventAction.suggested || action == AnalyticsReporter.PhrasesEventAction.tapped;
    }

    private static boolean isReportPhraseLanguageRequired(ContextualEventData contextualEventData) {
        //Not implemented at the moment
        return false;
    }

    private static void addAssetsReportToProps(EventProperties props, ContextualEventData contextualEventData) {
        final Phrase phrase = contextualEventData.phrase;
        if(phrase == null){
            return;
        }

        // Collects a label per asset builder the phrase has; with both present the list is
        // [Animated Icons, Emoticons].
        List<String> availableAssetTypesForPhrase = new ArrayList<String>();
        final AnimatedGifPhraseAssetInfoBuilder animatedGifs = phrase.animatedGifsPhraseAssetBuilder;
        final EmoticonsPhraseAssetBuilder iconsData = phrase.emoticonsPhraseAssetBuilder;

        if(animatedGifs != null){
            availableAssetTypesForPhrase.add("Animated Icons");
        }
        if(iconsData != null){
            availableAssetTypesForPhrase.add("Emoticons");
        }

        // An empty list adds neither key, and otherwise the same list object is stored under both.
        if(!availableAssetTypesForPhrase.isEmpty()){
            props.put("assets", availableAssetTypesForPhrase);
            props.put("assets_seen", availableAssetTypesForPhrase);
        }
    }

    /**
     * Appends each icon id as a decimal string; a null or empty icons array leaves the list
     * unchanged, but iconsData itself must be non-null.
     */
    private static void addIconIdsToAssetList(List<String> assetsIds, EmoticonsPhraseAssetBuilder iconsData) {
        if(iconsData.icons == null || iconsData.icons.length <= 0){
            return;
        }

        for (IconData icon : iconsData.icons) {
            assetsIds.add(String.valueOf(icon.id));
        }

    }

    private static boolean isReportIndexInMessageRequired(ContextualEventData contextualEventData) {
        final AnalyticsReporter.PhrasesEventAction action = contextualEventData.action;
        return  action == AnalyticsReporter.PhrasesEventAction.suggested ||
                action == AnalyticsReporter.PhrasesEventAction.sent ||
                action == AnalyticsReporter.PhrasesEventAction.sentExternalContent;
    }
}
