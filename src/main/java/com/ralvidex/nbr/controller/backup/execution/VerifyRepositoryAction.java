/*
 * Checks that a job's backup data storage (a repository or a tape) can be reached and is fit for
 * use, and attaches a notification event to any failure. execute wraps doExecute and catches the
 * ActionException it throws. It maps the exception's FailureReason to a notification ID and hints,
 * sets that event on the exception and rethrows it. Repositories flagged as SaaS get an
 * INIT_ENDPOINT request over a dedicated connection between the ticket's source and target
 * transporters. Other storage gets the same command through sendInitEndpoint, and doExecute then
 * tests the returned RepositorySessionHandler's flags in a fixed order.
 */
package com.ralvidex.nbr.controller.backup.execution;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.LocalizedStringHint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.api.plugin.features.datastorage.model.PluginBackupDataStorage;
import com.company.product.api.plugin.features.repository.model.PluginBackupRepository;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.company.product.api.plugin.misc.jvm.JvmArgumentsProvider;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.RepositoryHandler;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.RepositorySessionHandler;
import com.ralvidex.nbr.controller.execution.ActionBase;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.execution.ActionException.FailureReason;
import com.ralvidex.nbr.controller.execution.StoppedActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.Office365RemoteConnection;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.Transporter;
import com.ralvidex.nbr.controller.remote.protocol.JavaProtocolExtender;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

public class VerifyRepositoryAction extends ActionBase {
  // 5 GiB
  private final static long REPOSITORY_MIN_FREE_SPACE = 5368709120L;

  /**
   * Write timeout for both connection paths. INIT_TIMEOUT is the fallback idle timeout that
   * getInitEndpointTimeOut returns when no override applies.
   */
  private final static int CONNECT_TIMEOUT = 60;
  private final static int INIT_TIMEOUT = 600;

  /**
   * Wraps the storage passed to the constructor. It supplies the host info for requests, the role
   * for every event, and the media changer, drive and repository UUIDs used in tape hints.
   */
  private RepositoryHandler repository;
  /**
   * When true, doExecute also rejects an otherwise consistent storage whose reported free value is
   * below REPOSITORY_MIN_FREE_SPACE.
   */
  private boolean performSpaceCheck;

  /**
   * Only the three-argument constructor sets this. verifySaasRepository throws
   * TRANSPORTER_BACKUP_REPOSITORY_INVALID while it is null, so an action built with the
   * two-argument constructor always fails on a SaaS repository.
   */
  protected JvmArgumentsProvider jvmArgumentsProvider;

  /**
   * Gives the localization key for the novpn1 event's string hint. Only the two certificate
   * reasons have a key, and any other reason yields null; execute calls this only from those two
   * cases.
   */
  static String getCertificateVerificationReasonKey(FailureReason reason) {
    String key;
    switch(reason) {
      case CERTIFICATE_FORGED:
        key = "services.transporter.reason.certificate.integrity.verification.failed";
        break;
      case CERTIFICATE_CHAIN_FORGED:
        key = "services.transporter.reason.ca.chain.verification.failed";
        break;
      default:
        key = null;
    }
    return key;
  }

  /**
   * Leaves jvmArgumentsProvider null, which rules out SaaS repositories for this action.
   */
  public VerifyRepositoryAction(PluginBackupDataStorage repository, boolean performSpaceCheck) {
    this.repository = new RepositoryHandler(repository);
    this.performSpaceCheck = performSpaceCheck;
  }

  public VerifyRepositoryAction(PluginBackupDataStorage repository, boolean performSpaceCheck,
      JvmArgumentsProvider jvmArgumentsProvider) {
    this.repository = new RepositoryHandler(repository);
    this.performSpaceCheck = performSpaceCheck;
    this.jvmArgumentsProvider = jvmArgumentsProvider;
  }

  private void doExecute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    // With no storage the action ends successfully without contacting any transporter.
    if(repository.getBackupDataStorage() == null)
      return;

    // The SaaS branch ends after its send; none of the handler checks below apply to it.
    if(isSaasRepository()) {
      verifySaasRepository(ticket, state);
    } else {
      RepositorySessionHandler handler = sendInitEndpoint(ticket, state);

      // This runs before the consistency check, so an unreadable cartridge identity reports
      // TAPE_DEVICE_IO_ERROR instead of one of the inconsistency reasons.
      PluginTapeCartridge cartridge = handler.getCartridge();
      if(null != cartridge) {
        if(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE == cartridge.getIdentityReadOutcome()) {
          throw new ActionException(FailureReason.TAPE_DEVICE_IO_ERROR);
        }
      }

      // Only the first matching condition is thrown, in this order: inconsistent, shifted,
      // metadata backup present, low space. For example, a repository that is both shifted and low
      // on space reports SHIFTED.
      if(false == handler.isConsitent()) {
        // For a target tape, end of media is tested before write protection, so a full and
        // write-protected tape reports TAPE_IS_FULL. A tape that is neither reports
        // TAPE_BAD_REPO_ID.
        if(ticket.isTargetTapeRepository()) {
          if(handler.getEndOfMedia()) {
            throw new ActionException(FailureReason.TAPE_IS_FULL);
          } else if(handler.getWriteProtected()) {
            throw new ActionException(FailureReason.TAPE_CARTRIDGE_PROTECTED);
          } else {
            throw new ActionException(FailureReason.TAPE_BAD_REPO_ID);
          }
        } else {
          // A non-target storage is split by whether the ticket's source is a tape. That picks the
          // tape-device or the repository variant of the inconsistency reason.
          throw new ActionException(
              ticket.isSourceTapeRepository()
                  ? FailureReason.TRANSPORTER_TAPE_DEVICE_INCONSISTENT
                  : FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT);
        }
      } else if(handler.isShifted()) {
        throw new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_SHIFTED);
      } else if(handler.hasMetadataBackup()) {
        throw new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_METADATA_BACKUP_EXISTS);
      } else if(performSpaceCheck && handler.getFree() < REPOSITORY_MIN_FREE_SPACE) {
        throw new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE);
      }
    }
  }

  /**
   * Sets the debug-log flag only when the host's logging level is DEBUG, and 0 otherwise. The id
   * joins the ticket UUID and the state's next remote call index with "-". The handler gets the
   * same id, and doExecute reads the handler's flags once this returns.
   */
  RepositorySessionHandler sendInitEndpoint(JobTicket ticket, ExecutionState<?> state)
      throws ActionException {
    PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request.newBuilder()
        .setCommand(PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode())
        .setFlags(repository.getHostInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
            PrimaryProtocolExtender.debugLogFlag() :
            0)
        .setSource(BackupProtocolUtils.buildRepositoryEndpoint(repository.getBackupDataStorage()))
        .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());

    RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), repository);
    // One connect retry. The idle timeout comes from getInitEndpointTimeOut, and the ticket's stop
    // token is passed along with the request.
    new RemoteConnection(ticket.getUuid(), handler)
        .setConnectRetries(1)
        .setWriteTimeout(CONNECT_TIMEOUT)
        .setIdleTimeout(getInitEndpointTimeOut(repository.getBackupDataStorage()))
        .send(new Transporter(repository.getHostInfo()), request, ticket.getStopToken());

    return handler;
  }

  @Override
  public void execute(JobTicket ticket, ExecutionState<?> state) throws ActionException {
    try {
      doExecute(ticket, state);
    } catch(StoppedActionException ex) {
      throw ex;
    } catch(ActionException ex) {

      // Reasons with no case here fall to default and are rethrown without an event set by this
      // method. Examples are TAPE_IS_FULL and TRANSPORTER_TAPE_DEVICE_INCONSISTENT, both raised in
      // doExecute.
      switch(ex.getReason()) {
        case INVALID_ADDRESS:
        case TRANSPORTER_CONNECTION_REFUSED:
        case TRANSPORTER_CONNECTION_TIMEDOUT:
        case TRANSPORTER_CONNECTION:
          // Connection-level failures delegate to TapeUtils.setExceptionID with two candidate IDs,
          // and the choice between them is made there.
          TapeUtils.setExceptionID(ticket, ex,
              NotificationService.ID.error12,
              NotificationService.ID.error184);
          break;
        case CERTIFICATE_FORGED:
        case CERTIFICATE_CHAIN_FORGED:
          // Both certificate reasons share novpn1. Their text differs only through the key
          // returned by getCertificateVerificationReasonKey.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.novpn1,
                      ex,
                      RoleHint.of(repository.getRole()),
                      LocalizedStringHint.of(
                          getCertificateVerificationReasonKey(ex.getReason()))));
          break;
        case TRANSPORTER_PROXY_HOST_CONNECTION:
          // The proxy failure reuses novpn1 with a fixed localization key instead of a certificate
          // key.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.novpn1,
                      ex,
                      RoleHint.of(repository.getRole()),
                      LocalizedStringHint.of("proxy.transporter.connect.error")));
          break;
        case TRANSPORTER_INTERNAL_ERROR:
        case TRANSPORTER_RESOURCES_ERROR:
        case TRANSPORTER_PROTOCOL_ERROR:
          // Transporter-side internal, resource and protocol errors share error16 with only the
          // role hint.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error16, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INVALID:
        case TRANSPORTER_BACKUP_REPOSITORY_CORRUPTED:
        case TRANSPORTER_BACKUP_REPOSITORY_SHIFTED:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA_BACKUP_EXISTS:
        case TRANSPORTER_BACKUP_REPOSITORY_METADATA:
          // Invalid, corrupted, shifted, metadata-backup and metadata reasons all produce the same
          // error52 event.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error52, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_MISSING:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error99, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PATH_MISSING:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error100, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS_CONFLICT:
        case TRANSPORTER_BACKUP_REPOSITORY_CREDENTIALS:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error5, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_PERM:
        case TRANSPORTER_BACKUP_REPOSITORY_READ_ONLY:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error6, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_IO:
          // For I/O errors the event depends on the storage kind. A network share gets error7, the
          // same as TRANSPORTER_BACKUP_REPOSITORY_NETWORK; any other storage gets error6, the same
          // as the permission and read-only cases.
          if(repository.isNetworkShareRepository()) {
            ex.setEvent(
                ticket
                    .getEvent()
                    .create(
                        NotificationService.ID.error7, ex, RoleHint.of(repository.getRole())));
          } else {
            ex.setEvent(
                ticket.getEvent().create(
                    NotificationService.ID.error6, ex, RoleHint.of(repository.getRole())));
          }
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_INCONSISTENT:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error85, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_NETWORK:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error7, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_LOCKED:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error98, ex, RoleHint.of(repository.getRole())));
          break;
        case TRANSPORTER_BACKUP_REPOSITORY_NO_SPACE:
        case TRANSPORTER_BACKUP_REPOSITORY_SPACE_LIMIT:
          // Both the minimum-space check in doExecute and a space-limit reason end up as error27.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(NotificationService.ID.error27, ex, RoleHint.of(repository.getRole())));
          break;
        case TAPE_MEDIA_DEVICE_BUSY:
        case TAPE_DRIVE_BUSY:
          // Tape reasons add a TapeHint built from the handler's media changer, drive and
          // repository UUIDs. error228 is shared by many tape reasons, which are told apart only
          // by the localized string key.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.drive.busy")));
          break;
        case TAPE_BAD_FORMAT:
        case TAPE_BAD_REPO_ID:
          // Bad format and bad repository id share error224 with no string hint. doExecute raises
          // TAPE_BAD_REPO_ID for an inconsistent target tape that is neither full nor protected.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error224,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid())));
          break;
        case TAPE_DEVICE_IO_ERROR:
          // Unreadable cartridge identities detected in doExecute land here as error252.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error252,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.device.i.o.error")));
          break;
        case TAPE_DEVICE_HARDWARE_ERROR:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.device.hardware.error")));
          break;
        case TAPE_MEDIUM_ERROR:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.medium.error")));
          break;
        case TAPE_DEVICE_INTERFACE_ERROR:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.device.interface.error")));
          break;
        case TAPE_DRIVE_EMPTY:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.drive.empty")));
          break;
        case DEVICE_REQUIRES_CLEANING:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of(
                          "services.tape.reason.device.requires.cleaning")));
          break;
        case TAPE_CARTRIDGE_PROTECTED:
          // doExecute raises this for an inconsistent target tape whose handler reports write
          // protection.
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of(
                          "services.tape.reason.cartridge.write.protected")));
          break;
        case TAPE_DEVICE_NOT_OPENED:
          ex.setEvent(
              ticket
                  .getEvent()
                  .create(
                      NotificationService.ID.error228,
                      ex,
                      RoleHint.of(repository.getRole()),
                      new TapeHint(
                          repository.getMediachangerUuid(),
                          repository.getDriveUuid(),
                          repository.getUuid()),
                      LocalizedStringHint.of("services.tape.reason.device.not.opened.error")));
          break;
        default:
          break;
      }
      // The exception is always rethrown, whether or not an event was set, so the caller still
      // sees the failure.
      throw ex;
    }
  }

  /**
   * The plugin-wide timeout overrides the default only for PluginBackupRepository storage, and
   * only when the service returns a non-null value. Other storage types, or a null setting, give
   * INIT_TIMEOUT. The method is protected, so subclasses can replace the rule.
   */
  protected int getInitEndpointTimeOut(PluginBackupDataStorage storage) {
    if(storage instanceof PluginBackupRepository &&
        PluginInfoService.getService().getInitEndpointTimeout() != null) {
      return PluginInfoService.getService().getInitEndpointTimeout();
    }
    return INIT_TIMEOUT;
  }

  /**
   * False for any storage that is not a PluginBackupRepository, even if other types carry a
   * similar flag.
   */
  private boolean isSaasRepository() {
    PluginBackupDataStorage dataStorage = repository.getBackupDataStorage();
    return (dataStorage instanceof PluginBackupRepository &&
        ((PluginBackupRepository) dataStorage).isSaasRepository());
  }

  private void verifySaasRepository(JobTicket ticket, ExecutionState<?> state)
      throws ActionException {
    if(jvmArgumentsProvider == null)
      throw new ActionException(FailureReason.TRANSPORTER_BACKUP_REPOSITORY_INVALID,
          "A SaaS repository can be used as the target of Microsoft 365 backup jobs only");

    // Built the same way as in sendInitEndpoint, including the debug flag and the "<ticket
    // uuid>-<call index>" id shared with the handler.
    PrimaryProtocol.Request.Builder request = PrimaryProtocol.Request
        .newBuilder()
        .setCommand(PrimaryProtocolExtender.Command.INIT_ENDPOINT.getCode())
        .setFlags(repository.getHostInfo().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG ?
            PrimaryProtocolExtender.debugLogFlag() :
            0)
        .setSource(BackupProtocolUtils.buildRepositoryEndpoint(repository.getBackupDataStorage()))
        .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex());
    RepositorySessionHandler handler = new RepositorySessionHandler(request.getId(), repository);
    // The cast holds because this method is reached only after isSaasRepository returned true.
    PluginBackupRepository backupRepo = (PluginBackupRepository) repository.getBackupDataStorage();
    // This connection needs the JVM arguments provider and the repository itself, unlike the plain
    // RemoteConnection used by sendInitEndpoint.
    Office365RemoteConnection connection = new Office365RemoteConnection(
        ticket.getUuid(), backupRepo, jvmArgumentsProvider, handler);
    connection.setWriteTimeout(CONNECT_TIMEOUT);
    // Uses a fixed idle timeout instead of getInitEndpointTimeOut, and three connect retries
    // instead of one.
    connection.setIdleTimeout(5 * 60);
    connection.setConnectRetries(3);
    connection.setSendCancel(true);
    // The target transporter comes from the ticket. The source transporter given to send below
    // also comes from the ticket, not from the repository's host info.
    connection.setTargetTransporter(new Transporter(ticket.getTargetTransporter().getInfo()));
    // The two values are passed in the same milliseconds-style form, 60000 and 300000.
    connection.setConnectRetryInterval(60 * 1000L, 5 * 60 * 1000L);
    connection.setUseNativeTransporter(false);

    // Sent with the REPOSITORY entry type id. Unlike the other path, none of the handler's
    // consistency, shift, metadata or space flags are checked after this send.
    connection.send(
        new Transporter(ticket.getSourceTransporter().getInfo()),
        request,
        ticket.getStopToken(),
        JavaProtocolExtender.EntryType.REPOSITORY.getId());
  }
}
