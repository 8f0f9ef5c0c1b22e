/*
 * Checks the texts the app builds for people to read. These are the search adapter's filtering,
 * which ignores case and accents, the list lines from ListItemProvider, the summaries from
 * SummaryProvider and the overview HTML from HtmlGenerator. Apart from the adapter test, each test
 * signs in first so that codes resolve to descriptions from the reference data. The filter helper
 * runs a real filter pass and waits for its callback before it reads the adapter.
 */
package org.belrarix.empresi.mobile.android;

import android.content.Context;
import android.widget.Filter;

import com.obleria.droidlfv2.adapters.SpinnerSearchAdapter;
import com.obleria.droidlfv2.model.SimpleEntity;
import com.obleria.droidlfv2.model.TestSampleListItem;
import com.obleria.droidlfv2.model.TwoLineListItem;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

import org.belrarix.empresi.mobile.android.services.HtmlGenerator;
import org.belrarix.empresi.mobile.android.services.ListItemProvider;
import org.belrarix.empresi.mobile.android.services.SummaryProvider;
import org.belrarix.empresi.mobile.model.dt.ClinicalSign;
import org.belrarix.empresi.mobile.model.dt.LaboratoryTest;
import org.belrarix.empresi.mobile.model.dt.Outbreak;
import org.belrarix.empresi.mobile.model.dt.SpeciesAffected;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The texts the lists and the overview are made of, over the reference data of a signed-in user. */
public class TextRulesTest extends AppTestCase {

    /**
     * The application context serves both the adapter and the HTML generator.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void searchAdapterMatchesWithoutCaseOrAccents() throws Exception {
        // Matching is on descriptions: BUFALO finds "Búfalo africano" although the query differs
        // in case and lacks the accent.
        SpinnerSearchAdapter adapter = new SpinnerSearchAdapter(app, android.R.layout.simple_list_item_1, new ArrayList<>(Arrays.asList(
                new SimpleEntity("BUFFALO", "Búfalo africano"), new SimpleEntity("WARTHOG", "Phacochère"),
                new SimpleEntity("PPR", "Peste de los pequeños rumiantes"), new SimpleEntity("CATTLE", "Cattle"))));
        assertEquals(Collections.singletonList("Búfalo africano"), filter(adapter, "BUFALO"));
        // Part of a word is enough, and è matches a plain e.
        assertEquals(Collections.singletonList("Phacochère"), filter(adapter, "phacoche"));
        assertEquals(Collections.singletonList("Peste de los pequeños rumiantes"), filter(adapter, "pequenos"));
        // A null query shows all four items.
        assertEquals(4, filter(adapter, null).size());

        // a later pass, as on the worker thread while the UI publishes, leaves the earlier results alone
        Method pass = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        pass.setAccessible(true);
        Object first = pass.invoke(adapter.getFilter(), "bufalo");
        pass.invoke(adapter.getFilter(), "cattle");
        Field values = first.getClass().getField("values");
        values.setAccessible(true);
        // The first FilterResults must still hold its buffalo match after the second pass, so each
        // pass builds its own result list.
        assertEquals("Búfalo africano", ((List<SimpleEntity>) values.get(first)).get(0).description);
    }

    @Test
    public void listAndSummaryLinesResolveCodesAndSkipWhatIsMissing() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        SpeciesAffected pigs = new SpeciesAffected("PIG", "SUI", "D", "BACKYARD", 40, null, 9, null, null, null);
        TwoLineListItem species = ListItemProvider.getLineListItem(ListItemProvider.SPECIES_AFFECTED, pigs);
        assertEquals("Pig (Domestic)", species.textLine1);
        // Line two lists only the counts given, here 40 at risk and 9 deaths.
        assertEquals("At risk: 40, Deaths: 9", species.textLine2);
        // An entry with no counts gets a fixed text instead of an empty line.
        assertEquals("No numbers given", ListItemProvider.getAffectedQuantitativeInfo(new SpeciesAffected()));
        // The summary joins two descriptions with " - ", and an entry without a species falls back
        // to "No species".
        assertEquals("Pigs - Pig", SummaryProvider.getSummary(pigs));
        assertEquals("No species", SummaryProvider.getSummary(new SpeciesAffected()));

        LaboratoryTest test = new LaboratoryTest();
        // List lines print dates month first: the sample date of 1 March 2024 becomes 03/01/2024
        // and the test date of 5 March becomes 03/05/2024.
        test.setValues(Arrays.asList("BLOOD", "TISSUE"), "PCR", null, new GregorianCalendar(2024, 2, 5).getTime(), "POS", "UG",
                null, " ", new GregorianCalendar(2024, 2, 1).getTime());
        TestSampleListItem lines = (TestSampleListItem) ListItemProvider.getLineListItem(ListItemProvider.LAB_TEST, test);
        // The lines follow the order samples, sample types, result with country, test and species,
        // and the missing species gives a fixed text.
        assertEquals(Arrays.asList("Samples: 03/01/2024", "Whole blood, Tissue (organs)", "Tests: 03/05/2024: Positive: Uganda",
                "Conventional PCR", "No species specified"),
                Arrays.asList(lines.textLine1, lines.textLine2, lines.textLine3, lines.textLine4, lines.textLine5));
        // Without a laboratory the summary ends in n/a; once a code is set, its description is
        // shown in its place.
        assertTrue(SummaryProvider.getSummary(test).endsWith("Laboratory: n/a"));
        test.laboratory = "UG-NVL";
        assertTrue(SummaryProvider.getSummary(test).endsWith("Laboratory: National Veterinary Laboratory, Entebbe"));

        // species before the human flag, then the "neither" text
        assertEquals("Pig ", ListItemProvider.getLineListItem(ListItemProvider.CLINICAL_SIGN, new ClinicalSign("FEV", true, "PIG")).textLine2);
        assertEquals("Human ", ListItemProvider.getLineListItem(ListItemProvider.CLINICAL_SIGN, new ClinicalSign("FEV", true, null)).textLine2);
        assertEquals("No species or human specified ",
                ListItemProvider.getLineListItem(ListItemProvider.CLINICAL_SIGN, new ClinicalSign("FEV", false, null)).textLine2);
        // The summary pairs the sign's description with Human when no species is given.
        assertEquals("Fever - Human", SummaryProvider.getSummary(new ClinicalSign("FEV", true, null)));
    }

    @Test
    public void overviewHtmlHasPlaceholdersWholeListsAndEscapedValues() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        // new Outbreak(true) yields an outbreak whose general info, diagnosis and affected parts
        // exist, as the assignments below need.
        Outbreak o = new Outbreak(true);
        o.generalInfo.localityName = "Kasese & <Bwera>";
        o.originator = "Grace+Namubiru";
        o.diagnosis.diagnosisSource = "44";
        o.treatments.addAll(Arrays.asList("ANTIB", "SUPP"));
        // Empty species and test lists show placeholders, the treatments become one li per code,
        // an unset field shows n/a, and &, < and > in values are escaped.
        String html = new HtmlGenerator().convertToHtml(o, "en", app);
        assertTrue(html.contains("No species entered"));
        assertTrue(html.contains("No tests entered"));
        assertTrue(html.contains("<li>Antibiotics</li><li>Supportive care</li></td>"));
        assertTrue(html.contains("Control measures</td><td bgcolor=\"#f0f0f0\">n/a</td>"));
        assertTrue(html.contains("Kasese &amp; &lt;Bwera&gt;"));
        // The plus in the originator is shown as a space.
        assertTrue(html.contains("Grace Namubiru (Sub-county animal health officer)"));

        // One species and one empty test are enough to replace both placeholders, and the species
        // line puts the production system and counts after a br.
        o.affected.species.add(new SpeciesAffected("PIG", "SUI", "D", "BACKYARD", 40, 12, null, null, null, null));
        o.tests.add(new LaboratoryTest());
        html = new HtmlGenerator().convertToHtml(o, "en", app);
        assertFalse(html.contains("No species entered"));
        assertFalse(html.contains("No tests entered"));
        assertTrue(html.contains("Pigs - Pig  Prod. Sys: Backyard<br/>At risk: 40, Cases: 12"));
    }

    /**
     * Runs the filter, waits for its completion callback and then reads what the adapter now
     * shows; the one-element array lets the lambda set the flag.
     */
    private static List<String> filter(SpinnerSearchAdapter adapter, String text) throws Exception {
        boolean[] done = {false};
        adapter.getFilter().filter(text, count -> done[0] = true);
        waitFor(() -> done[0]);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) shown.add(adapter.getItem(i).description);
        return shown;
    }
}
