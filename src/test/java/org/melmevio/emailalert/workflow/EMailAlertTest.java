/*
 * Starts a GreenMail SMTP server on a free port for each test and points a bean's custom server at
 * it. run() builds a job context with one tasklet summary and calls onExecute as the container
 * would. Tests then check the messages GreenMail received and the status left in the output
 * context. Messages pile up within a test, so counts such as 2, 4, 12 are running totals. The last
 * three tests call createSession, the authenticator and setToAddressAppend directly.
 */
package org.melmevio.emailalert.workflow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.melmevio.emailalert.client.EMailAlertInput;
import org.soafaces.bundle.workflow.JobContext;
import org.soafaces.bundle.workflow.TaskletFailureException;
import org.soafaces.bundle.workflow.TaskletInputContext;
import org.soafaces.bundle.workflow.TaskletOutputContext;
import org.soafaces.bundle.workflow.TaskletOutputSummary;
import org.soafaces.bundle.workflow.TaskletOutputSummary.ExitCondition;
import org.soafaces.bundle.workflow.TaskletOutputSummary.ExitState;
import org.soafaces.bundle.workflow.WorkflowContainer;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs EMailAlert as the container does, against GreenMail on the loopback host that the build sets.
 */
public class EMailAlertTest {

	/**
	 * The host comes from the build through a system property and is used both for GreenMail and
	 * for the bean and container.
	 */
	private static final String HOST = System.getProperty("test.smtp.host");

	private GreenMail greenMail;
	private int port;
	private EMailAlertInput bean;
	private TaskletOutputContext output;

	@Before
	public void startServer() throws Exception {
		// A fresh port per test keeps one test's server from clashing with another's.
		port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, HOST, ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		bean = new EMailAlertInput();
		bean.setMailHost(HOST);
		bean.setPort(port);
		// Custom server, so the mail goes to the bean's host and port, which is GreenMail.
		bean.setUseDefaultSMTPServer(false);
		bean.setFromAddress("alerts@example.org");
		bean.setToAddress(new String[] { "ops@example.org", "dev@example.org" });
		bean.setSubject("Job OK");
		bean.setBodyText("all went well");
		bean.setSubjectError("Job FAILED");
		bean.setBodyTextError("something broke");
	}

	@After
	public void stopServer() {
		greenMail.stop();
	}

	/**
	 * The socket is closed by try-with-resources before the port is used, so nothing listens
	 * there. Later tests rely on that to get a port with no server.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * The container also points at GreenMail, so the default-server path reaches it too. A new
	 * output context per run means each status check sees only the last run.
	 */
	private void run(boolean jobError, boolean jobWarning, boolean assocError, boolean assocWarning,
			boolean assocFailure) {
		// Failure true, error false and warning true; the report test expects these as "X", a
		// blank and "X" in the row.
		TaskletOutputSummary summary = new TaskletOutputSummary("7", "Extract", new Date(0), new Date(60000),
				ExitState.FAILURE, ExitCondition.FAILURE_CONTINUE, true, false, true, 3, "bad rows");
		JobContext job = new JobContext(new WorkflowContainer(HOST, port), "Nightly", "17", "42",
				jobError, jobWarning, 9, "job msg", Arrays.asList(summary));
		output = new TaskletOutputContext();
		new EMailAlert().onExecute(new TaskletInputContext(bean, job, assocError, assocWarning, assocFailure),
				output);
	}

	private void run() {
		run(false, false, false, false, false);
	}

	private MimeMessage[] received() {
		return greenMail.getReceivedMessages();
	}

	@Test
	public void customServerSendsOneMessagePerRecipientWithoutLogin() throws Exception {
		run();
		// Two recipients give two messages, each with one To address, in the bean's order.
		assertEquals(2, received().length);
		for (int i = 0; i < 2; i++) {
			MimeMessage message = received()[i];
			assertArrayEquals(new Object[] { bean.getToAddress()[i] },
					Arrays.stream(message.getRecipients(Message.RecipientType.TO)).map(Object::toString).toArray());
			assertEquals("alerts@example.org", message.getFrom()[0].toString());
			assertEquals("Job OK", message.getSubject());
			assertTrue(message.getContentType().startsWith("text/plain"));
			assertEquals("all went well", message.getContent());
		}
		// A successful send leaves status 0 with message "OK".
		assertEquals(Integer.valueOf(0), output.getCustomStatusCode());
		assertEquals("OK", output.getCustomStatusMessage());
		// A blank username and a blank password still send, with no login.
		bean.setUsername("");
		bean.setPassword(" ");
		run();
		assertEquals(4, received().length);
	}

	@Test
	public void customServerThatNeedsLoginGetsTheMailWithTheRightOnes() throws Exception {
		// GreenMail now refuses unauthenticated mail, so the right login gets through and a wrong
		// one ends in TaskletFailureException.
		greenMail.setUser("ops@example.org", "alice", "secret");
		greenMail.getManagers().getUserManager().setAuthRequired(true);
		bean.setUsername("alice");
		bean.setPassword("secret");
		bean.setSecurityType(EMailAlertInput.SMTPSecurityType.TLS);
		run();
		assertEquals(2, received().length);
		bean.setPassword("wrong");
		try {
			run();
			fail("a wrong password must fail the tasklet");
		} catch (TaskletFailureException expected) {
		}
	}

	@Test
	public void defaultServerSendsThroughTheContainerSession() throws Exception {
		bean.setUseDefaultSMTPServer(true);
		// Nothing listens on the bean's port, so mail arrives only if the session comes from the
		// container, which points at GreenMail.
		bean.setPort(freePort());
		run();
		assertEquals(2, received().length);
	}

	@Test
	public void sendsAndPicksSubjectByTheChosenCondition() throws Exception {
		// always: the error subject follows the job's error or warning
		run(false, true, false, false, false);
		// In the default mode the job's warning alone picks the error subject and body.
		assertEquals("Job FAILED", received()[0].getSubject());
		assertEquals("something broke", received()[0].getContent());
		// only when the job has an error or warning
		bean.setSendEmailWhenErrorOnly(true);
		// Error-only: the association flags do not count and the job is clean, so nothing is sent
		// and the count stays 2. The job error then sends two more, giving 4.
		run(false, false, true, true, true);
		assertEquals(2, received().length);
		run(true, false, false, false, false);
		assertEquals(4, received().length);
		assertEquals("Job FAILED", received()[3].getSubject());
		// only when this tasklet's association has an error, warning or failure
		bean.setSendEmailWhenErrorOnly(false);
		bean.setSendEmailWhenErrorIsSourceTasklet(true);
		// Source-tasklet mode ignores the job's flags, so the count stays 4. Each association flag
		// then sends two, giving 6, 8, 10.
		run(true, true, false, false, false);
		assertEquals(4, received().length);
		boolean[][] associations = { { true, false, false }, { false, true, false }, { false, false, true } };
		for (boolean[] a : associations) {
			run(false, false, a[0], a[1], a[2]);
			assertEquals("Job FAILED", received()[received().length - 1].getSubject());
		}
		assertEquals(10, received().length);
		// both: the job-wide flag decides the subject as it decides the send
		bean.setSendEmailWhenErrorOnly(true);
		// With both modes on, the job error alone sends, giving 12.
		run(true, false, false, false, false);
		assertEquals(12, received().length);
		assertEquals("Job FAILED", received()[11].getSubject());
	}

	@Test
	public void reportSummaryIsHtmlWithJobAndTaskletRows() throws Exception {
		bean.setSendTaskletReportSummary(true);
		bean.setBodyText("line 1\nline 2");
		run();
		MimeMessage message = received()[0];
		assertTrue(message.getContentType().startsWith("text/html"));
		String html = (String) message.getContent();
		for (String part : new String[] { "Job Name: Nightly", "Job ID: 17", "Job RunID: 42",
				"<tr><td>7</td><td>Extract</td><td>" + new Date(0) + "</td><td>" + new Date(60000) + "</td>"
						+ "<td>failure</td><td>continue on failure</td><td>X</td><td> </td><td>X</td><td>3</td>"
						+ "<td>bad rows</td></tr>",
				"Job Custom Exit Value: 9", "Job Custom Exit Msg: job msg", "<pre>line 1\nline 2</pre>" }) {
			// Line breaks are normalized to \n before the search, so CRLF in the received HTML
			// still matches.
			assertTrue(part + " in " + html, html.replace("\r\n", "\n").contains(part));
		}
	}

	@Test
	public void missingHostOrRecipientsSendsNothingAndSetsNoStatus() {
		bean.setMailHost(null);
		run();
		assertNull(output.getCustomStatusCode());
		bean.setMailHost(HOST);
		for (String[] to : new String[][] { null, {} }) {
			bean.setToAddress(to);
			run();
			assertNull(output.getCustomStatusCode());
		}
		assertEquals(0, received().length);
	}

	@Test
	public void failedSendEndsInTaskletFailure() throws Exception {
		// The first case uses a port with no listener. The second uses a recipient that is not a
		// valid address on the live port. Both must throw TaskletFailureException.
		String[][] cases = { { "ops@example.org", String.valueOf(freePort()) }, { "not an address", "" + port } };
		for (String[] c : cases) {
			bean.setToAddress(new String[] { c[0] });
			bean.setPort(Integer.parseInt(c[1]));
			try {
				run();
				fail("sending to " + c[0] + " on port " + c[1] + " must fail");
			} catch (TaskletFailureException expected) {
			}
		}
	}

	@Test
	public void createSessionSetsPortSecurityAndAuth() {
		Authenticator authenticator = new Authenticator() {
		};
		// A blank host gives no session at all.
		assertNull(EMailAlert.createSession(" ", authenticator, 25, 0));
		// Port 0 with type 2 and no authenticator gives port 25 and none of the security or auth
		// properties.
		Properties plain = EMailAlert.createSession(HOST, null, 0, 2).getProperties();
		assertEquals("25", plain.getProperty("mail.smtp.port"));
		assertEquals(HOST, plain.getProperty("mail.smtp.host"));
		assertNull(plain.getProperty("mail.smtp.starttls.enable"));
		assertNull(plain.getProperty("mail.smtp.auth"));
		assertNull(plain.getProperty("mail.smtp.socketFactory.class"));
		// Port -1 with type 1 gives 465, an SSL socket factory on that port, STARTTLS off and auth
		// on.
		Properties ssl = EMailAlert.createSession(HOST, authenticator, -1, 1).getProperties();
		assertEquals("465", ssl.getProperty("mail.smtp.port"));
		assertEquals("465", ssl.getProperty("mail.smtp.socketFactory.port"));
		assertEquals("javax.net.ssl.SSLSocketFactory", ssl.getProperty("mail.smtp.socketFactory.class"));
		assertEquals("false", ssl.getProperty("mail.smtp.starttls.enable"));
		assertEquals("true", ssl.getProperty("mail.smtp.auth"));
		Properties tls = EMailAlert.createSession(HOST, authenticator, 587, 2).getProperties();
		assertEquals("587", tls.getProperty("mail.smtp.port"));
		assertEquals("true", tls.getProperty("mail.smtp.starttls.enable"));
		// A positive port is kept as given: 587 here and 2525 below.
		assertEquals("2525", EMailAlert.createSession(HOST, null, 2525, 1).getProperty("mail.smtp.port"));
	}

	@Test
	public void authenticatorOnlyWithUsernameAndPassword() {
		bean.setMailHost(null);
		// Null, blank " " and empty "" in either field all leave no authenticator. The null host
		// makes onExecute return before it uses the null job context.
		String[][] cases = { { null, "p" }, { "u", null }, { " ", "p" }, { "u", "" } };
		for (String[] c : cases) {
			bean.setUsername(c[0]);
			bean.setPassword(c[1]);
			EMailAlert alert = new EMailAlert();
			alert.onExecute(new TaskletInputContext(bean, null, false, false, false), new TaskletOutputContext());
			assertNull(alert.getSmtpAuthenticator());
		}
		bean.setPassword("p");
		EMailAlert alert = new EMailAlert();
		alert.onExecute(new TaskletInputContext(bean, null, false, false, false), new TaskletOutputContext());
		assertTrue(alert.getSmtpAuthenticator() != null);
	}

	/**
	 * The first append with no current array keeps the given array itself. A null append changes
	 * nothing. A later append builds a new array holding the old entries then the new ones, and
	 * leaves the first array untouched.
	 */
	@Test
	public void setToAddressAppendAppendsInANewArray() {
		EMailAlertInput input = new EMailAlertInput();
		String[] first = { "a", "b" };
		input.setToAddressAppend(first);
		assertSame(first, input.getToAddress());
		input.setToAddressAppend(null);
		assertSame(first, input.getToAddress());
		input.setToAddressAppend(new String[] { "c", "d", "e" });
		assertArrayEquals(new String[] { "a", "b", "c", "d", "e" }, input.getToAddress());
		assertArrayEquals(new String[] { "a", "b" }, first);
	}
}
