package io.toro.coder.servicemanager.ui.view;

import static io.toro.coder.servicemanager.ui.ServiceManagerUIConstants.ID_SERVICE_MANAGER_VIEW;
import static io.toro.coder.servicemanager.ui.ServiceManagerUIConstants.PREF_SERVICE_AUTO_REFRESH;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.toro.coder.integrate.api.IntegrateInstanceStore;
import io.toro.coder.servicemanager.api.IntegrateServiceInstance;
import io.toro.coder.servicemanager.ui.ServiceManagerUIPlugin;
import io.toro.coder.ui.CoderUIPlugin;
import io.toro.coder.ui.Images;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.commands.NotEnabledException;
import org.eclipse.core.expressions.EvaluationContext;
import org.eclipse.core.expressions.EvaluationResult;
import org.eclipse.core.expressions.ExpressionConverter;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.ui.workbench.modeling.EPartService;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

/**
 * Runs in the workbench against the Integrate stand-ins of stubs/ on ports 8181 (Local) and 8182 (Staging).
 */
class IntegrateServiceManagerViewTest {

    private static final String LOCAL = "http://localhost:8181";
    private static final String TERMINATE = "io.toro.coder.servicemanager.ui.terminateService";
    private static final List<String> LOCAL_SERVICES = List.of("OrderSync", "InvoiceExport", "StockCheck",
            "PriceFeed", "AuditTrail");

    private final IPreferenceStore preferences = ServiceManagerUIPlugin.getInstance().getPreferenceStore();
    private IWorkbenchPage page;
    private Composite view;
    private Tree tree;
    private Combo combo;

    @BeforeEach
    void openView() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        page.showView(ID_SERVICE_MANAGER_VIEW);
        view = (Composite) page.getWorkbenchWindow().getService(EPartService.class).findPart(ID_SERVICE_MANAGER_VIEW)
                .getWidget();
        tree = find(view, Tree.class);
        combo = find(view, Combo.class);
        waitFor(() -> names().equals(LOCAL_SERVICES));
    }

    @AfterEach
    void closeView() throws Exception {
        page.hideView(page.findView(ID_SERVICE_MANAGER_VIEW));
        preferences.setToDefault(PREF_SERVICE_AUTO_REFRESH);
        InstanceScope.INSTANCE.getNode(IntegrateInstanceStore.PREF_QUALIFIER)
                .remove(IntegrateInstanceStore.PREF_INSTANCES);
    }

    @Test
    void listsServicesOfFirstConnectedInstanceAndExpandsThemToInstances() throws Exception {
        closeView();
        preferences.setValue(PREF_SERVICE_AUTO_REFRESH, false);
        openView(); // so the services come from the opening fetch alone
        assertEquals(List.of("Local", "Staging"), List.of(combo.getItems()));
        assertEquals("Local", combo.getText());
        assertSame(CoderUIPlugin.getImage(Images.FLUX), tree.getItem(0).getImage());
        assertSame(CoderUIPlugin.getImage(Images.GLOOP), tree.getItem(1).getImage());

        expand("OrderSync");
        waitFor(() -> rows("OrderSync").equals(List.of("OrderSync-1 Running", "OrderSync-2 Running")));
    }

    @Test
    void choosingAnotherInstanceShowsItsServices() {
        choose("Staging");
        waitFor(() -> names().equals(List.of("CustomerImport", "ReportMailer")));
    }

    @Test
    void refreshToolItemAndRefreshCommandShowServerChanges() throws Exception {
        click(find(view, Button.class)); // Auto Refresh off, so only the refreshes fetch
        expand("InvoiceExport");
        waitFor(() -> rows("InvoiceExport").equals(List.of("InvoiceExport-1 Running")));
        post(LOCAL + "/instances/InvoiceExport-1/terminate");
        click(find(view, ToolBar.class).getItem(0));
        waitFor(() -> rows("InvoiceExport").equals(List.of("InvoiceExport-1 Terminated"))
                && item("InvoiceExport").getExpanded());

        expand("PriceFeed");
        waitFor(() -> rows("PriceFeed").equals(List.of("PriceFeed-1 Running")));
        post(LOCAL + "/services/PriceFeed/terminate");
        select(item("PriceFeed"));
        execute("io.toro.coder.servicemanager.ui.refreshService");
        waitFor(() -> rows("PriceFeed").equals(List.of("PriceFeed-1 Terminated")));
    }

    @Test
    void autoRefreshIsOnByDefaultAndCanBePausedAndResumed() throws Exception {
        Button autoRefresh = find(view, Button.class);
        assertTrue(autoRefresh.getSelection());
        expand("AuditTrail");
        waitFor(() -> rows("AuditTrail").equals(List.of("AuditTrail-1 Running")));
        post(LOCAL + "/services/AuditTrail/terminate");
        waitFor(() -> rows("AuditTrail").equals(List.of("AuditTrail-1 Terminated")));

        click(autoRefresh);
        assertFalse(preferences.getBoolean(PREF_SERVICE_AUTO_REFRESH));
        assertFalse(autoRefreshScheduled());
        click(autoRefresh);
        assertTrue(preferences.getBoolean(PREF_SERVICE_AUTO_REFRESH));
        assertTrue(autoRefreshScheduled());
    }

    @Test
    void terminateEndsSelectedInstancesAndServicesAndIsDisabledWhenAllAreTerminated() throws Exception {
        expand("StockCheck");
        waitFor(() -> rows("StockCheck").equals(List.of("StockCheck-1 Running", "StockCheck-2 Running")));
        select(item("StockCheck").getItem(0));
        execute(TERMINATE);
        click(find(view, ToolBar.class).getItem(0));
        waitFor(() -> rows("StockCheck").equals(List.of("StockCheck-1 Terminated", "StockCheck-2 Running")));
        select(item("StockCheck"));
        execute(TERMINATE);
        click(find(view, ToolBar.class).getItem(0));
        waitFor(() -> rows("StockCheck").equals(List.of("StockCheck-1 Terminated", "StockCheck-2 Terminated")));

        select(item("StockCheck"), item("StockCheck").getItem(0), item("StockCheck").getItem(1));
        assertThrows(NotEnabledException.class, () -> execute(TERMINATE));

        choose("Staging");
        waitFor(() -> names().equals(List.of("CustomerImport", "ReportMailer")));
        select(item("ReportMailer")); // its instances are not fetched yet
        execute(TERMINATE);
        expand("ReportMailer");
        waitFor(() -> rows("ReportMailer").equals(List.of("ReportMailer-1 Terminated")));
    }

    @Test
    void testerAnswersCanTerminateAndType() throws Exception {
        assertTrue(test(item("OrderSync").getData(), "canTerminate", null)); // its instances are not fetched yet
        expand("OrderSync");
        waitFor(() -> rows("OrderSync").equals(List.of("OrderSync-1 Running", "OrderSync-2 Running")));
        Object instance = item("OrderSync").getItem(0).getData();
        assertTrue(test(instance, "canTerminate", null));
        assertTrue(test(instance, "type", "flux"));
        assertFalse(test(instance, "type", "gloop"));
        ((IntegrateServiceInstance) instance).setStatus("Terminated");
        assertFalse(test(instance, "canTerminate", null));
        assertFalse(test("OrderSync", "canTerminate", null));
    }

    @Test
    void instanceChangesUpdateTheComboAndKeepTheChosenInstance() {
        choose("Staging");
        setInstances("Main=" + LOCAL + ",Staging=http://localhost:8182");
        waitFor(() -> List.of(combo.getItems()).equals(List.of("Main", "Staging")) && combo.getText().equals("Staging")
                && names().equals(List.of("CustomerImport", "ReportMailer")));
    }

    @Test
    void serverThatStopsAnsweringLogsAnErrorAndTheViewStaysUsable() throws Exception {
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/IntegrateServer.java",
                "8183", "stubs/staging.seed").start();
        List<IStatus> errors = new CopyOnWriteArrayList<>();
        Platform.addLogListener((status, plugin) -> errors.add(status));
        try {
            new BufferedReader(new InputStreamReader(server.getInputStream())).readLine(); // it is up
            setInstances("Local=" + LOCAL + ",Flaky=http://localhost:8183");
            waitFor(() -> combo.indexOf("Flaky") >= 0);
        } finally {
            server.destroy();
            server.waitFor();
        }
        choose("Flaky");
        waitFor(() -> errors.stream().anyMatch(status -> status.getSeverity() == IStatus.ERROR
                && status.getPlugin().equals("io.toro.coder.servicemanager.ui")));
        choose("Local");
        waitFor(() -> names().equals(LOCAL_SERVICES));
    }

    private static boolean test(Object receiver, String property, String expectedValue) throws Exception {
        Element test = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("test");
        test.setAttribute("property", "io.toro.coder.servicemanager." + property);
        if (expectedValue != null) {
            test.setAttribute("value", expectedValue);
        }
        return ExpressionConverter.getDefault().perform(test)
                .evaluate(new EvaluationContext(null, receiver)) == EvaluationResult.TRUE;
    }

    private static void setInstances(String instances) {
        InstanceScope.INSTANCE.getNode(IntegrateInstanceStore.PREF_QUALIFIER)
                .put(IntegrateInstanceStore.PREF_INSTANCES, instances);
    }

    private static void post(String url) throws Exception {
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.noBody()).build(), BodyHandlers.discarding());
    }

    private static boolean autoRefreshScheduled() {
        return Stream.of(Job.getJobManager().find(null))
                .anyMatch(job -> job.getName().equals("Integrate Service Manager View Auto Refresh"));
    }

    private void execute(String commandId) throws Exception {
        page.getWorkbenchWindow().getService(IHandlerService.class).executeCommand(commandId, null);
    }

    private void choose(String instance) {
        combo.select(combo.indexOf(instance));
        combo.notifyListeners(SWT.Selection, new Event());
    }

    private static void click(Widget widget) {
        if (widget instanceof Button) {
            ((Button) widget).setSelection(!((Button) widget).getSelection());
        }
        widget.notifyListeners(SWT.Selection, new Event());
    }

    /** Selects as a click does, so the view publishes the selection. */
    private void select(TreeItem... items) {
        tree.setSelection(items);
        Event event = new Event();
        event.item = items[0];
        tree.notifyListeners(SWT.Selection, event);
    }

    private void expand(String service) {
        Event event = new Event();
        event.item = item(service);
        tree.notifyListeners(SWT.Expand, event);
        item(service).setExpanded(true);
    }

    private TreeItem item(String service) {
        return Stream.of(tree.getItems()).filter(item -> item.getText(0).equals(service)).findFirst().get();
    }

    private List<String> names() {
        return Stream.of(tree.getItems()).map(item -> item.getText(0)).collect(Collectors.toList());
    }

    /** ID and Status of a service's instance rows */
    private List<String> rows(String service) {
        return Stream.of(item(service).getItems()).map(item -> item.getText(1) + " " + item.getText(2))
                .collect(Collectors.toList());
    }

    private static <T> T find(Composite parent, Class<T> type) {
        for (Control child : parent.getChildren()) {
            Object found = type.isInstance(child) ? child
                    : child instanceof Composite ? find((Composite) child, type) : null;
            if (found != null) {
                return type.cast(found);
            }
        }
        return null;
    }

    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            if (!Display.getCurrent().readAndDispatch()) {
                Display.getCurrent().timerExec(50, () -> { });
                Display.getCurrent().sleep();
            }
        }
    }

}
