package com.ralvidex.nbr.controller.tape.utils;

import com.company.product.api.plugin.factory.services.notification.NotificationService;
import com.company.product.api.plugin.factory.services.notification.hints.Hint;
import com.company.product.api.plugin.factory.services.notification.hints.RoleHint;
import com.company.product.api.plugin.factory.services.notification.hints.TapeHint;
import com.company.product.api.plugin.features.tape.TapeConstants;
import com.company.product.api.plugin.features.tape.TapeException;
import com.company.product.api.plugin.features.tape.drive.call.AbstractDriveRequest;
import com.company.product.api.plugin.features.tape.library.call.AbstractLibraryRequest;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridge;
import com.company.product.api.plugin.features.tape.model.PluginTapeCartridgeIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryBackupLocation;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrarySlot;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDriveBackupLocation;
import com.company.product.api.plugin.features.transporter.TransporterConstants;
import com.google.protobuf.ByteString;
import com.ralvidex.nbr.controller.PluginInfoService;
import com.ralvidex.nbr.controller.backup.remote.BackupProtocolUtils;
import com.ralvidex.nbr.controller.backup.remote.protocol.BackupProtocol;
import com.ralvidex.nbr.controller.backup.state.BackupState;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.job.JobTicket;
import com.ralvidex.nbr.controller.remote.ExtendedIoHandler;
import com.ralvidex.nbr.controller.remote.RemoteConnection;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import com.ralvidex.nbr.controller.state.ExecutionState;
import com.ralvidex.nbr.controller.tape.state.CartridgeConstants;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.UUID;

public class TapeUtils {

    /**
     * Parses and represents cartridge. Sets cartridge's identity information read status.
     * 
     * @param statusResponse control connection's response describing the tape state.
     * @return PluginTapeCartridge with set cartridge identifiers if cartridge is identified; else method fills out cartridge's properties which are verified and can be collected. If the error
     *         is not recognized, returns null.
     */
    public static PluginTapeCartridge parseCartridge(PrimaryProtocol.Status statusResponse) {
        // This shared identifier, with both ids null, is reused by every error branch. All
        // returned cartridges hold the same instance, so it must not be mutated by a caller.
        PluginTapeCartridgeIdentifier nullInitializedCartridgeIdent = new PluginTapeCartridgeIdentifier().setPreviousUuid(null).setUuid(null);

        // Without an error, the repository id and reference identify the cartridge. The reference
        // becomes the previous UUID.
        if(false == statusResponse.hasError()) {
            return new PluginTapeCartridge().setIdentifier(new PluginTapeCartridgeIdentifier().setPreviousUuid(statusResponse.getRepository().getReference()).setUuid(statusResponse.getRepository().getId())) // 1 id
                                            .setAccessType(isWriteProtected(statusResponse)) // 2 access
                                            .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.SUPPORTED) // 3 content
                                            .setSupportedState(null) // 4 supported
                                            .setCapacity(statusResponse.getRepository().getCapacity()) // 5 capacity
                                            .setFreeSpace(statusResponse.getRepository().getFree()) // 6 free space
                                            .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_ID); // 7 read outcome
        }
        else if(PrimaryProtocolExtender.ErrorCode.NO_DATA_DETECTED.equals(statusResponse.getError())) {
            return new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                            .setAccessType(isWriteProtected(statusResponse)) // 2 access
                                            .setContent(null) // 3 content
                                            .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.EMPTY) // 4 content
                                            .setCapacity(statusResponse.getRepository().getCapacity()) // 5 capacity
                                            .setFreeSpace(statusResponse.getRepository().getFree()) // 6 free space
                                            .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_NO_ID); // 7 read outcome
        }
        else if(PrimaryProtocolExtender.ErrorCode.DEVICE_IO_ERROR.equals(statusResponse.getError())) {
            return new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                            .setAccessType(isWriteProtected(statusResponse)) // 2 access
                                            .setContent(null) // 3 content
                                            .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.ALIEN) // 4 content
                                            .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE); // 5 read outcome
        }
        else if(PrimaryProtocolExtender.ErrorCode.TAPE_BAD_FORMAT.equals(statusResponse.getError())) {
            PluginTapeCartridge alienCartridge = new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                                                          .setAccessType(isWriteProtected(statusResponse)) // 2 access
                                                                          .setContent(null) // 3 content
                                                                          .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.ALIEN) // 4 content
                                                                          .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.VERIFIED_NO_ID); // 5 read outcome
            
            // can estimate capacity of the cartridge
            if(   statusResponse.hasRepository() 
               && statusResponse.getRepository().getCapacity() > 0) {
                alienCartridge.setCapacity(statusResponse.getRepository().getCapacity()) // 6 capacity
                              .setFreeSpace(statusResponse.getRepository().getFree()); // 7 free space
            }
            return alienCartridge;
        }
        else if(PrimaryProtocolExtender.ErrorCode.TAPE_DRIVE_EMPTY.equals(statusResponse.getError())) {
            if(isConfirmedNoMedium(statusResponse)) {
                return new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                                .setContent(null) // 2 content
                                                .setAccessType(null) // 3 access
                                                .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.NO_MEDIUM); // 4 read outcome
            }
            else {
                return new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                                .setContent(null) // 2 content
                                                .setAccessType(null) // 3 access
                                                .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.ALIEN) // 4 content
                                                .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE); // 5 read outcome
            }
        }
        else if(PrimaryProtocolExtender.ErrorCode.UNSUPPORTED_BLOCKSIZE.equals(statusResponse.getError())) {
            return new PluginTapeCartridge().setIdentifier(nullInitializedCartridgeIdent) // 1 id
                                            .setAccessType(isWriteProtected(statusResponse)) // 2 access
                                            .setContent(null) // 3 content
                                            .setContent(TapeConstants.TAPE_CARTRIDGE_CONTENT.UNKNOWN) // 4 content
                                            .setIdentityReadOutcome(TapeConstants.IDENTITY_READ_OUTCOME.UNREADABLE); // 5 read outcome
        }
        // Any other error code yields null, and callers must handle that as an unrecognized state.
        return null;
    }
    
    /**
     * @param statusResponse a problem report
     * @return true if the tape extent signifies "confirmed no medium in the (standalone) drive" problem.
     */
    static boolean isConfirmedNoMedium(PrimaryProtocol.Status statusResponse) {
        if( false == statusResponse.hasTape()) {
            return false;
        }
        PrimaryProtocol.Status.TapeResults tape = statusResponse.getTape();
        // This holds only for a pure standalone report: no media changer and exactly one drive. A
        // library response never counts as confirmed no medium.
        if (   tape.getMediaChangerCount() == 0
            && tape.getStandaloneCount() == 1) {
            
            PrimaryProtocol.Status.TapeDrive tapeDrive = tape.getStandalone(0);
            // The full flag must be present and false. A missing cartridge or a missing full flag
            // does not confirm absence, so the caller treats the drive as holding an unreadable
            // cartridge.
            return tapeDrive.hasCartridge() 
                && tapeDrive.getCartridge().hasFull() 
                && ! tapeDrive.getCartridge().getFull();
        }
        else {
            return false;
        }
    }

    /**
     * Parses response's tape extent to detect cartridge's permission to write data
     * @param statusResponse set of problems raised during control operation.
     * @return cartridge access permission. 
     */
    public static TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE isWriteProtected(PrimaryProtocol.Status statusResponse) {
        // Exactly one standalone drive must be reported. With none or several, the access type
        // falls back to RW.
        if (   null != statusResponse.getTape().getStandaloneList() 
            && false == statusResponse.getTape().getStandaloneList().isEmpty()
            && statusResponse.getTape().getStandaloneList().size() == 1) {
        
            // Only the first standalone drive is read. Its flags must equal exactly 1 to count as
            // read-only, so any other bit set alongside it yields RW.
            int flags = statusResponse.getTape().getStandalone(0).getCartridge().getFlags();
            if(flags == 0x00000001){
                return TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.READ_ONLY;
            }
        }
        return TapeConstants.TAPE_CARTRIDGE_ACCESS_TYPE.RW;
    }
    
    /**
     * Parses cartridge status in drive and detects if it is full.
     * @param statusResponse a report about one or more control operation on a tape device
     * @return if cartridge  in the drive is full, returns true, 
     *         for single cartridge still not fully filled - false,
     *         in all interim cases - false
     */
    public static boolean isFull(PrimaryProtocol.Status statusResponse) {
        // The same single-drive rule as isWriteProtected applies here. Library responses or empty
        // lists always give false.
        if (   null != statusResponse.getTape().getStandaloneList() 
            && false == statusResponse.getTape().getStandaloneList().isEmpty()
            && statusResponse.getTape().getStandaloneList().size() == 1) {
        
            int flags = statusResponse.getTape().getStandalone(0).getCartridge().getFlags();
            // The flags must equal exactly 2. A value with extra bits set is reported as not full.
            if(flags == 0x00000002){
                return true;
            }
        }
        return false;
    } 
  
    /**
     * Control method if the provided value is correct.
     * @param libRequest value to be checked
     * @throws TapeException in case the function encounters that the provided value is erroneous.
     */
    public static void argsChecking(AbstractLibraryRequest libRequest) throws TapeException {
        if(null == libRequest) {
            // The error is logged before it is thrown, so the log records it even if a caller
            // swallows the exception.
            TapeException  tapeEx = new TapeException("request is null").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, tapeEx);  
            throw tapeEx;
        }
    }
    
    /**
     * Converts storage slot - to API DTO PluginTapeLibrarySlot - into values required by NBR backup protocol.
     * @param slot to convert
     * @return reference to the slot expressed as a number
     */
    private static int slotToInt(PluginTapeLibrarySlot slot) {
        // A slot is encoded either as a regular storage slot or as an import/export port. Any type
        // other than NORMAL_SLOT is treated as a port.
        int convertedSlot = 0;
        if(slot.getType() == TapeConstants.TAPE_SLOT_TYPE.NORMAL_SLOT) {
            //Normal (regular) slot
            convertedSlot = PrimaryProtocolExtender.tapeSlotReference(slot.getIndex());
        }
        else {
            //Import/Export portal
            convertedSlot = PrimaryProtocolExtender.tapeExportPortReference(slot.getIndex());
        }
        return convertedSlot;
    }
    
    /**
     * Converts DTO describing driver into information needed by the backup protocol
     * @param library DTO describing the storage
     * @param drive DTO describing the driver inside the storage
     * @return reference to the drive expressed as a number in the backup protocol terms
     * @throws ActionException if the drive path is not one of the library drive paths
     */
    private static int driveToInt(PluginTapeLibraryIdentifier library, PluginTapeDriveIdentifier drive) throws ActionException{
        
        // the drive is addressed by the position of its path in the library drive paths list
        final int drivePathIndex = library.getDrivePaths().indexOf(drive.getPath());
        
        // if the drive path is not found inside the library drive paths list, then this is not one of the
        // library drives, so it cannot be addressed
        if(drivePathIndex < 0) {
              PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, 
                      "The drive is not one of the drives of this tape library endpoint, so it cannot be addressed. Drive path \"{0}\", uuid \"{1}\", drive number \"{2}\". Library path \"{3}\", library drives \"{4}\".",
                      drive.getPath(),
                      drive.getUuid(),
                      drive.getIndex(),
                      library.getPath(),
                      library.getDrivePaths());
              
              throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT, "the drive \"" + drive.getPath() + "\" is not one of the tape library drives " + library.getDrivePaths());  
        }

        //Tape drive: drive bit, drive index shifted by 14 bits, path index in the lowest bits
        return 0x10000000 | drive.getIndex().intValue() << 14 | drivePathIndex;
    }

    /**
     * Fills libraryEndpointBuilder with DTO provided endpoint fields:
     *    library UUID,
     *    library path,
     *    library drives, 
     *    library block size, 
     *    hardware compression depends on the field hwCompression
     * Method can be invoked in order to:
     * - addresses the library as a device;
     * - addresses a tape slot within the library (for data storage slot);
     * - addresses an export/import slot within the library; 
     * - addresses one of the tape drives of the library (for transfer data to tape).
     * @param library DTO which contains library info needed by the caller to be transmitted.
     * @param blockSize the caller selects blockSize to be used for all action, provided to the Transporter.
     * @param hwCompression true if hardware based compression is used
     * @param portInfo DTO describing library driver, slot or import/export port
     * @throws ActionException in case portInfo is of an unsupported type or the drive is not one of the library drives
     */
    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeLibEndpointBuilder(PluginTapeLibraryIdentifier library, 
                                                                                      int blockSize, 
                                                                                      boolean hwCompression,
                                                                                      /* optional port DTO */ Object portInfo) throws ActionException {
        // With no port, the object reference stays 0 and the endpoint addresses the library
        // itself.
        int intPortInfo = 0;
        if(null != portInfo){
            if(portInfo instanceof PluginTapeLibrarySlot) {
                intPortInfo = slotToInt((PluginTapeLibrarySlot)portInfo);
            }
            else if(portInfo instanceof PluginTapeDriveIdentifier) {
                intPortInfo = driveToInt(library, (PluginTapeDriveIdentifier)portInfo);
            }
            else {
                // Only slots and drives can be addressed. Any other object is rejected.
                throw new ActionException(ActionException.FailureReason.INVALID_ARGUMENT);
            }
        }
        
        return PrimaryProtocol.Request.TapeEndpoint.newBuilder().setId(library.getUuid())
                                                                .setPath(library.getPath())
                                                                .addAllDrives(library.getDrivePaths())
                                                                .setObjectReference(intPortInfo)
                                                                .setBlockSize(blockSize)
                                                                .setCompression(hwCompression);
    }
    
    /**
     * Fills libraryEndpointBuilder with NBR specific fields corresponding to DTO values provided endpoint fields:
     *    UUID,
     *    path,
     *    library drives, 
     *    library block size, 
     *    hardware compression depends on the cartridge compression
     * Method is used in order to:
     *  - addresses the library as a device,
     *  - addresses the drive of the library, if one is set.
     * @param library DTO which contains library info needed by the caller to be transmitted
     * @return set up NBR protocol library DTO, i.e. endpoint
     */
    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeLibEndpointBuilder(PluginTapeLibraryBackupLocation library) throws ActionException {
        PluginTapeLibraryIdentifier libIdent = library.getLibrary();
        PrimaryProtocol.Request.TapeEndpoint.Builder libraryEndpointBuilder = PrimaryProtocol.Request.TapeEndpoint.newBuilder().setId(libIdent.getUuid())
                                                                                                                              .setPath(libIdent.getPath())
                                                                                                                              .addAllDrives(libIdent.getDrivePaths())
                                                                                                                              .setBlockSize(library.getBlockSize())
                                                                                                                              .setCompression(library.getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);
        // Without a drive, the object reference is left unset, so the library as a whole is
        // addressed.
        if(null != library.getDrive()) {
                libraryEndpointBuilder.setObjectReference(driveToInt(libIdent, library.getDrive()));
        }
                                                                               
    return  libraryEndpointBuilder;
    }
    
    /**
     * Creates repository object request.
     * @param repoID UUID of repository, a random one is generated if null
     * @param repoPreviousID previous repository UUID
     * @param repoFlags repository flags
     * @return builder for Repository of protocol buffer request
     */
    public static PrimaryProtocol.Request.BackupRepository.Builder repoBuilder(String repoID, String repoPreviousID, int repoFlags) {
        PrimaryProtocol.Request.BackupRepository.Builder repo;
        // A null id gets a fresh random UUID, so each such call names a new repository.
        repo = PrimaryProtocol.Request.BackupRepository.newBuilder().setId(repoID == null ? UUID.randomUUID().toString() : repoID);
        // The reference is left unset rather than set to null.
        if(repoPreviousID != null) {
            repo.setReference(repoPreviousID);
        }
        repo.setFlags(repoFlags);
        return repo;
    }
    
    public static void cartridgeChecks(PluginTapeCartridgeIdentifier cartridge) throws TapeException  {
        if(null == cartridge) {
            TapeException tapeEx = new TapeException("cartridge is not initialized").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  tapeEx);
            throw tapeEx;
        }
    }
    /**
     * Control method if the provided value is correct.
     * @param driveRequest value to be checked
     * @throws TapeException in case the function encounters that the provided value is erroneous.
     */
    public static void argsChecking(AbstractDriveRequest driveRequest) throws TapeException {
        if(null == driveRequest) { 
            TapeException tapeEx = new TapeException("request is null").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL, tapeEx);
            throw tapeEx;
        }
    }
    
    public static void cartridgeUUIDCheck(String cartridgeUUID) throws TapeException  {
        // Whitespace-only UUIDs are rejected along with null and empty ones.
        if(null == cartridgeUUID || cartridgeUUID.trim().isEmpty()) {
            TapeException tapeEx = new TapeException("cartridge uuid is not initialized").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  tapeEx);
            throw tapeEx; 
        }
    }
    
    public static void cartridgeEraseTypeCheck(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) throws TapeException  {
        if(null == eraseType) {
            TapeException tapeEx = new TapeException("cartridge erase type is not initialized").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  tapeEx); 
            throw tapeEx;
        }
    }
    
    public static void cartridgeCompressionCheck(TapeConstants.TAPE_CARTRIDGE_COMPRESSION compressionType) throws TapeException  {
        if(null == compressionType) {
            TapeException tapeEx = new TapeException("cartridge compression type is not initialized").setReason(TapeConstants.REASON.INCORRECT_ARGUMENT);
            PluginInfoService.getService().error(PluginInfoService.Component.GENERAL,  tapeEx);
            throw tapeEx; 
        }
    }
    
    /**
     * Fills driveEndpointBuilder with DTO provided endpoint fields:
     *    drive UUID, 
     *    drive path, 
     *    drive block size, 
     *    hardware compression depends on the field hwCompression
     * Method can be invoked in order to address the drive.
     * @param drive DTO which contains drive info needed by the caller to be transmitted.
     * @param blockSize the caller selects blockSize to be used for all action, provided to the Transporter.
     * @param hwCompression true if hardware based compression is used
     * @return builder for endpoint of protocol buffer request
     */
    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeDriveEndpointBuilder(PluginTapeDriveIdentifier drive, int blockSize, boolean hwCompression) {
        PrimaryProtocol.Request.TapeEndpoint.Builder driveAsLibEndpoint = PrimaryProtocol.Request.TapeEndpoint.newBuilder()
          .setId(drive.getUuid())
          .setPath(drive.getPath())
          .setBlockSize(blockSize)
          .setCompression(hwCompression);
        return driveAsLibEndpoint;
    }

    /**
     * Fills driveEndpointBuilder with DTO provided endpoint fields:
     *    drive UUID, 
     *    drive path, 
     *    drive block size, 
     *    hardware compression depends on the cartridge compression
     * Method can be invoked in order to address the drive.
     * @param drive DTO which contains drive info needed by the caller to be transmitted.
     * @return builder for endpoint of protocol buffer request
     */
    public static PrimaryProtocol.Request.TapeEndpoint.Builder tapeDriveEndpointBuilder(PluginTapeStandaloneDriveBackupLocation drive) {
        PrimaryProtocol.Request.TapeEndpoint.Builder drive_as_lib_endpoint_builder = PrimaryProtocol.Request.TapeEndpoint.newBuilder()
                                                                   .setId(drive.getDrive().getUuid())
                                                                   .setPath(drive.getDrive().getPath())
                                                                   .setBlockSize(drive.getBlockSize())
                                                                   .setCompression(drive.getCartridgeCompression() == TapeConstants.TAPE_CARTRIDGE_COMPRESSION.HARDWARE_BASED);
        return drive_as_lib_endpoint_builder;
    }

    /**
     * Fills endPoint with its repository used for various tape-based operations.
     * @param endPoint to be filled
     * @param currentCartridgeId cartridge UUID; nothing is set if it is null or blank
     */
    public static void addRepo(PrimaryProtocol.Request.Endpoint.Builder endPoint, String currentCartridgeId) {
        // A null or whitespace-only id adds no repository to the endpoint.
        if (currentCartridgeId != null && ! currentCartridgeId.trim().isEmpty()) {
           endPoint.setRepository(repoBuilder(currentCartridgeId, null, 0));
       }
    }
    
    public static int setEraseFlag(TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE eraseType) {
        // Only QUICK selects the fast erase. Every other value, including null, selects a full
        // erase.
        return(eraseType == TapeConstants.TAPE_CARTRIDGE_ERASE_TYPE.QUICK) ?
               PrimaryProtocolExtender.tapeFastEraseFlag() :
               PrimaryProtocolExtender.tapeFullEraseFlag();
    }
    
    public static long capacity(long cartridgeGenerationFlag) {
        long capacity = 0;
        // The generation index is compared in a fixed order; the first match wins.
        if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_2.getIndex() ) {
            capacity = CartridgeConstants.CartridgeGeneration.LTO_2.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_3.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.LTO_3.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_4.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.LTO_4.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_5.getIndex()) {        
            capacity = CartridgeConstants.CartridgeGeneration.LTO_5.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_6.getIndex()) {        
            capacity = CartridgeConstants.CartridgeGeneration.LTO_6.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.LTO_7.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.LTO_7.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.IBM_3592_J1A.getIndex()) { 
            capacity = CartridgeConstants.CartridgeGeneration.IBM_3592_J1A.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.IBM_3592_E05.getIndex()) { 
            capacity = CartridgeConstants.CartridgeGeneration.IBM_3592_E05.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.IBM_3592_E06.getIndex()) { 
            capacity = CartridgeConstants.CartridgeGeneration.IBM_3592_E06.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.IBM_3592_E07.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.IBM_3592_E07.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.IBM_3592_E08.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.IBM_3592_E08.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.SDLT110_uncompr.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.SDLT110_uncompr.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.SDLT110_compressed.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.SDLT110_compressed.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.SDLT160_uncompressed.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.SDLT160_uncompressed.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.SDLT160_comprssed.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.SDLT160_comprssed.getSize();
        }
        else if(cartridgeGenerationFlag == CartridgeConstants.CartridgeGeneration.DDS_5.getIndex()) {
            capacity = CartridgeConstants.CartridgeGeneration.DDS_5.getSize();
        }
        else {
            // Unknown generations fall back to the DEFAULT size instead of 0.
            capacity = CartridgeConstants.CartridgeGeneration.DEFAULT.getSize();
        }
        return capacity;
    }
    
    /**
     * Detects if the response comes from a tape library, i.e. it reports exactly one media changer
     * @param statusResponse control operation response
     * @return true if the library response is detected
     */
    public static boolean isLibraryResponse(PrimaryProtocol.Status statusResponse) {
        // Exactly one media changer marks a library. None or several count as not a library.
        return statusResponse.getTape().getMediaChangerCount() == 1;
    }

    /**
     * Detects tape issues after which the data transfer can continue on another cartridge:
     * the tape is full, the cartridge is protected or no data is detected, provided that the data transfer has started.
     *
     * @param ex an exception to be tested for kind of the error
     * @param state execution state of the action
     * @return true if the issue is recoverable, otherwise - false
     */

    public static boolean isRecoverableTapeIssue(ActionException ex, ExecutionState<?> state) {
        // These reasons are recoverable only once transfer has started. Before that, the same
        // failure is final.
        return (ex.getReason() == ActionException.FailureReason.TAPE_IS_FULL 
                       || ex.getReason() == ActionException.FailureReason.TAPE_CARTRIDGE_PROTECTED
                       || ex.getReason() == ActionException.FailureReason.NO_DATA_DETECTED) 
                && state.dataTransferStarted();
    }

    /**
     * 
     * @param ex an exception to be tested for kind of the error
     * @param state execution state of the action
     * @return true if the tape is full and the data transfer has started, otherwise - false
     */
    public static boolean isTapeIsFullIssue(ActionException ex, ExecutionState<?> state) {
        return ex.getReason() == ActionException.FailureReason.TAPE_IS_FULL && state.dataTransferStarted();
    }

    /**
     * Detects issues caused by data spanning several tapes: no data detected or the tape is full.
     * @param ex an exception to be tested for kind of the error
     * @return true if the issue is caused by crossing tapes, otherwise - false
     */
    public static boolean isCrossTapeCausedIssue(ActionException ex) {
       // This check ignores whether data transfer has started.
       return ex.getReason() == ActionException.FailureReason.NO_DATA_DETECTED || ex.getReason() == ActionException.FailureReason.TAPE_IS_FULL;
    }
    
    public static boolean isDriveBusyException(ActionException ex) {
        // Either a busy drive or a busy media device counts.
        return ex.getReason() == ActionException.FailureReason.TAPE_DRIVE_BUSY || ex.getReason() == ActionException.FailureReason.TAPE_MEDIA_DEVICE_BUSY;
    }
    
    public static boolean isTargetTransporterAvailable(ActionException ex) {
        return ex.getReason() == ActionException.FailureReason.INVALID_ADDRESS  
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_CONNECTION_TIMEDOUT
                || ex.getReason() == ActionException.FailureReason.INVALID_ADDRESS 
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_CONNECTION
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_PROXY_HOST_CONNECTION
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_PROXY_HOST_TIMEOUT
                || ex.getReason() == ActionException.FailureReason.TRANSPORTER_PROXY_PROTOCOL_ERROR;
    }
    
    public static TapeHint buildSourceTapeHint(JobTicket ticket) {
        try {
            if(!ticket.isSourceTapeRepository()) {
                return null;
            }
            // Only a library location has a library UUID. Otherwise the location is cast as a
            // standalone drive, which throws ClassCastException if it is neither.
            String sourceTapeLibrary = ticket.getSourceBackupDataStorage() instanceof PluginTapeLibraryBackupLocation ? 
                    ((PluginTapeLibraryBackupLocation) ticket.getSourceBackupDataStorage()).getLibrary().getUuid() 
                    : null;
            String sourceTapeDrive = sourceTapeLibrary == null ? 
                    ((PluginTapeStandaloneDriveBackupLocation) ticket.getSourceBackupDataStorage()).getDrive().getUuid()
                    : ((PluginTapeLibraryBackupLocation) ticket.getSourceBackupDataStorage()).getDrive() == null ? null
                    : ((PluginTapeLibraryBackupLocation) ticket.getSourceBackupDataStorage()).getDrive().getUuid();
            String sourceTapeCartrdige = ticket.getSourceCartridgeUuid();
            return new TapeHint(sourceTapeLibrary, sourceTapeDrive, sourceTapeCartrdige);
        } catch (ActionException exc) {
            return null;
        }
    }
    
    public static TapeHint buildTargetTapeHint(JobTicket ticket) {
        try {
            if(!ticket.isTargetTapeRepository()) {
                return null;
            }
            String targetTapeLibrary = ticket.getTargetBackupDataStorage() instanceof PluginTapeLibraryBackupLocation ? 
                    ((PluginTapeLibraryBackupLocation) ticket.getTargetBackupDataStorage()).getLibrary().getUuid() 
                    : null;
            String targetTapeDrive = targetTapeLibrary == null ? 
                    ((PluginTapeStandaloneDriveBackupLocation) ticket.getTargetBackupDataStorage()).getDrive().getUuid()
                    : ((PluginTapeLibraryBackupLocation) ticket.getTargetBackupDataStorage()).getDrive() == null ? null
                    : ((PluginTapeLibraryBackupLocation) ticket.getTargetBackupDataStorage()).getDrive().getUuid();
            String targetTapeCartrdige = ticket.getTargetCartridgeUuid();
            return new TapeHint(targetTapeLibrary, targetTapeDrive, targetTapeCartrdige);
        } catch (ActionException exc) {
            return null;
        }
    }
    
    public static TapeHint buildTapeHint(JobTicket ticket, RoleHint hostRole) {
        // The target side is checked first, so a ticket with tape on both sides reports the target
        // tape.
        if (ticket.isTargetTapeRepository() || (hostRole.getRole() == NotificationService.JOB_ROLE.TARGET) || (hostRole.getRole() == NotificationService.JOB_ROLE.TARGET_TRANSPORTER)) { 
            return buildTargetTapeHint(ticket);
        } else if (ticket.isSourceTapeRepository() || (hostRole.getRole() == NotificationService.JOB_ROLE.SOURCE) || (hostRole.getRole() == NotificationService.JOB_ROLE.SOURCE_TRANSPORTER)){
            return buildSourceTapeHint(ticket);
        } else {
            return null;
        }
    }

    private static Hint[] createHintArray(RoleHint hostHint, Hint... recurHints) {
        // The host hint always comes first, followed by the caller's hints in their original
        // order.
        Hint[] hints = new Hint[1 + recurHints.length];
        hints[0] = hostHint;
        System.arraycopy(recurHints, 0, hints, 1, recurHints.length);
        return hints;
    }
    
    private static Hint[] createTapeHintArray(JobTicket ticket, RoleHint hostHint, Hint... recurHints) {
        // The layout is the host hint at 0, the tape hint at 1, then the caller's hints. Slot 1
        // may hold null when no tape hint applies.
        Hint[] hints = new Hint[2 + recurHints.length];
        hints[0] = hostHint;
        hints[1] = buildTapeHint(ticket, hostHint);
        System.arraycopy(recurHints, 0, hints, 2, recurHints.length);
        return hints;
    }
    
    public static void setExceptionID(JobTicket ticket, ActionException exc,
                                      NotificationService.ID ordinaryTransporterTicketId, NotificationService.ID tapeTransporterTicketId,
                                      Hint ... hints) throws ActionException {
        RoleHint hostRole = null;
        Object host = exc.getHint();
        // The exception hint identifies the failing host. A String or socket address is compared
        // against the target transporter host; any mismatch is attributed to the source side.
        if (host instanceof String || host instanceof InetSocketAddress) {
            // For a socket address the host name is used. A resolved name that differs in form
            // from the configured host string lands on the source role.
            String ipAddress = (host instanceof String)?((String) host):((InetSocketAddress) host).getHostName();
            if(ticket.getTargetTransporter().getHost().equals(ipAddress)) {
                hostRole = RoleHint.target();
            } else {
                hostRole = RoleHint.source();
            }
        } else if (host instanceof RoleHint) {
            hostRole = (RoleHint) host;
        } else {
            // A hint of any other type, including null, cannot be mapped to a role. The original
            // exception is wrapped as an internal error.
            throw new ActionException(ActionException.FailureReason.INTERNAL_ERROR, exc);
        }
        // A NONE role always uses the ordinary event id and no tape hint, even when tape is
        // involved.
        if(hostRole.getRole() == NotificationService.JOB_ROLE.NONE) {
            exc.setEvent(ticket.getEvent().create(ordinaryTransporterTicketId, exc, createHintArray(hostRole, hints)));
        } else {
            if (ticket.isSourceTapeRepository()) {
                // When no tape-specific id is supplied, the ordinary id is used instead.
                exc.setEvent(ticket.getEvent().create(tapeTransporterTicketId == null ? ordinaryTransporterTicketId : tapeTransporterTicketId, exc, createTapeHintArray(ticket, hostRole, hints)));
            } else {
                exc.setEvent(ticket.getEvent().create(ordinaryTransporterTicketId, exc, createHintArray(hostRole, hints)));
            }
        }
    }
    
    public static void setExceptionIDToTarget(JobTicket ticket, ActionException exc,
                                              NotificationService.ID ordinaryTransporterTicketId, NotificationService.ID tapeTransporterTicketId,
                                              Hint ... hints) throws ActionException {
        if (ticket.isTargetTapeRepository()) {
            // Unlike setExceptionID, the tape id is passed through here without a null fallback.
            exc.setEvent(ticket.getEvent().create(tapeTransporterTicketId, exc, createTapeHintArray(ticket, RoleHint.target(), hints)));
        } else {
            exc.setEvent(ticket.getEvent().create(ordinaryTransporterTicketId, exc, createHintArray(RoleHint.target(), hints)));
        }
    }
    
    /**
     * Tells target transporter to register the current recovery point into
     * the opened backup.
     *  
     * @param ticket ticket
     * @param state execution state, expected to be a backup state
     * @param execCode flags of the store request
     * @throws ActionException client-induced failure 
     */
    public static void storeServiceObject(JobTicket ticket, ExecutionState<?> state, int execCode) throws ActionException {
        // The cast requires a BackupState. Any other state type throws ClassCastException.
        BackupState backupState = (BackupState) state;
        
        BackupProtocol.RecoveryPoint.Builder recoveryPointInfo = BackupProtocol.RecoveryPoint.newBuilder().setId(state.getRecoveryPoint());

        // Timestamp, type, hint, chaining and quality are set only for the continue mark. Other
        // codes register the point with just its id.
        if (BackupProtocolUtils.tapeBackupContinueMark() == execCode) {
            // The snapshot time is preferred; the job start date is the fallback when no snapshot
            // was taken.
            recoveryPointInfo.setTimestamp(state.getCreatedSnapshotTime() != null
                                           ? state.getCreatedSnapshotTime().toString()
                                           : ticket.getJob().getJobStartDate().toString())
                             .setType(backupState.getBackupType())
                             .setHint(backupState.getBackupHint());
           
            // link the point to the previous save point on the target tape
            if (ticket.isTargetTapeRepository() && null != ticket.getTargetPreviousSavepoint()) {
                recoveryPointInfo.setPreviousId(ticket.getTargetPreviousSavepoint());
            }
            // active full, merged full or the first run without an existing backup produce a full point
            if (   ticket.isFullWithActiveBackup()
                || ticket.isFullWithBackupMerge()
                || (state.isFirstRun() && null == ticket.getTargetBackup())) {
                recoveryPointInfo.setState(BackupProtocol.RecoveryPoint.Quality.FULL);
            }
        }
        
        // This must run after the hint is set above, because it replaces the hint with one
        // carrying updated encryption metadata.
        updateBackupEncryptionInfoInSavepointMetadata(ticket, backupState, recoveryPointInfo);
    
        PrimaryProtocol.Request.Builder recoveryPointRegistrator = PrimaryProtocol.Request.newBuilder()
                                                                                         .setId(ticket.getUuid() + "-" + state.nextRemoteCallIndex())
                                                                                         .setCommand(PrimaryProtocolExtender.Command.STORE_OBJECT.getCode())
                                                                                         .setFlags(execCode)
                                                                                         .setSource(BackupProtocolUtils.buildRepositoryEndpoint(ticket.getTargetBackupDataStorage())
                                                                                                  .setBackup(PrimaryProtocol.Request.BackupInfo.newBuilder()
                                                                                                           .setId(backupState.getBackupId())
                                                                                                           .setPoint(recoveryPointInfo)));
        // Extra flags are ORed onto execCode, so the caller's bits are kept.
        int flags = recoveryPointRegistrator.getFlags();
        // setting debug mode if needed
        if (ticket.getTargetTransporter().getLoggingLevel() == TransporterConstants.LOGGING_LEVEL.DEBUG) { 
            flags |= PrimaryProtocolExtender.debugLogFlag();
        }
        // source side encryption when backup encryption is used
        if (ticket.useBackupEncryption()) {
            flags |= PrimaryProtocolExtender.sourceSideEncryptionFlag();
        }
        recoveryPointRegistrator.setFlags(flags);
        RemoteConnection rConnection = new RemoteConnection(ticket.getUuid(), new ExtendedIoHandler(recoveryPointRegistrator.getId()));
        // Up to 3 connection retries are made, with retry intervals of 60 s and 300 s, and a 300
        // idle timeout.
        rConnection.setConnectRetries(3).setConnectRetryInterval(60000L, 300000L).setIdleTimeout(300).send(ticket.getTargetTransporter(), recoveryPointRegistrator, null);
    }
    
	/**
	 * Resolves drive name, prefixing the product id with the manufacturer id unless it already starts with it
	 */
    public static String buildDeviceName(String manufacturerId, String productId) {
        // The name is kept as is when it already starts with the manufacturer id. For example,
        // manufacturer "X" and product "X-1" give "X-1", while product "Y" gives "X Y". The check
        // is case-sensitive.
        if (productId.startsWith(manufacturerId)) {
            return productId;
        }
        return MessageFormat.format("{0} {1}", manufacturerId, productId);
    }
    
    private static void updateBackupEncryptionInfoInSavepointMetadata(JobTicket ticket, BackupState backupState, BackupProtocol.RecoveryPoint.Builder recoveryPointInfo) {
        if (ticket.useBackupEncryption()) {
            // The metadata is decoded as UTF-8 text, rewritten by the listener, and stored back in
            // both the state and the point. This keeps later reads consistent.
            String savepointMetadataJsonStr = backupState.getBackupHint().getMetadata().toString(StandardCharsets.UTF_8);
            byte[] updatedMetadata = ticket.getJobSavepointMetadataListener().updateBackupEncryptionInfo(ticket.getJob(), savepointMetadataJsonStr);
            backupState.setBackupHint(backupState.getBackupHint().toBuilder().setMetadata(ByteString.copyFrom(updatedMetadata)).build());
            recoveryPointInfo.setHint(backupState.getBackupHint());
        }
    }
}
