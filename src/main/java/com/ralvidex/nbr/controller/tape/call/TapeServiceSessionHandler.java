/*
 * Collects the tape devices reported in a remote session's status messages and converts them into
 * plugin tape models. When progress or completed receives a status with a tape section, fillArrays
 * turns each media changer into a PluginTapeLibrary with its drives, and each standalone entry
 * into a PluginTapeStandaloneDrive. It appends these to two instance lists, which callers read
 * through the getters and cleanup empties. Each identifier holds a name-based UUID built by
 * getUuid from the device's path, address, manufacturer and serial, so the same reported device
 * yields the same UUID on every call.
 */
package com.ralvidex.nbr.controller.tape.call;

import com.company.product.api.plugin.features.tape.model.PluginTapeDriveIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibrary;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryDrive;
import com.company.product.api.plugin.features.tape.model.PluginTapeLibraryIdentifier;
import com.company.product.api.plugin.features.tape.model.PluginTapeStandaloneDrive;
import com.company.product.api.plugin.misc.progress.ProgressListener;
import com.ralvidex.nbr.controller.execution.ActionException;
import com.ralvidex.nbr.controller.remote.ListenerWrappedBySessionHandler;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;
import com.ralvidex.nbr.controller.tape.utils.TapeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class TapeServiceSessionHandler extends ListenerWrappedBySessionHandler {
  /**
   * Progress, completed, cleanup and the getters share both lists. The getters hand out these
   * lists themselves, so a caller holding one sees later additions and the emptying done by
   * cleanup.
   */
  private final ArrayList<PluginTapeLibrary> mediaLibrariesList = new ArrayList<>();
  private final ArrayList<PluginTapeStandaloneDrive> standAloneDrivesList = new ArrayList<>();

  public TapeServiceSessionHandler(final String controllerId,
                                   final ProgressListener progressListener) {
    super(controllerId, progressListener);
  }

  /**
   * Appends without clearing first, so the results of each status that has a tape section add to
   * those of earlier statuses until cleanup runs.
   */
  private void fillArrays(final PrimaryProtocol.Status.TapeResults result) throws ActionException {
    result.getMediaChangerList().stream()
        .forEach(x -> mediaLibrariesList.add(MediaChanger2PluginTapeLibrary(x)));
    result.getStandaloneList().stream()
        .forEach(x -> standAloneDrivesList.add(TapeDrive2PluginTapeStandaloneDrive(x.getDevice())));
  }

  @Override
  public void completed(final PrimaryProtocol.Status status) throws ActionException {
    super.completed(status);
    if (status.hasTape()) {
      fillArrays(status.getTape());
    }
  }

  @Override
  protected void cleanup() {
    mediaLibrariesList.clear();
    standAloneDrivesList.clear();
  }

  @Override
  public void progress(final PrimaryProtocol.Status status) throws ActionException {
    super.progress(status);
    if (status.hasTape()) {
      fillArrays(status.getTape());
    }
  }

  public Collection<PluginTapeStandaloneDrive> getStandAloneDrives() {
    return standAloneDrivesList;
  }

  public Collection<PluginTapeLibrary> getLibraries() {
    return mediaLibrariesList;
  }

  @Override
  public void failed(final PrimaryProtocol.Status status) throws ActionException {
    super.failed(status);
  }

  @Override
  public void canceled(final PrimaryProtocol.Status status) throws ActionException {
    super.canceled(status);
  }

  /**
   * Builds the identifier for a standalone drive from the device UUID and the device's path, with
   * no drive index.
   */
  private static PluginTapeDriveIdentifier MediaDevice2PluginTapeDriveIdentifier(final PrimaryProtocol.Status.MediaDevice mediaDevice) {
    return new PluginTapeDriveIdentifier(generateStandaloneDriveUuid(mediaDevice), mediaDevice.getPath());
  }

  private static PluginTapeStandaloneDrive TapeDrive2PluginTapeStandaloneDrive(final PrimaryProtocol.Status.MediaDevice mediaDevice) {
    return new PluginTapeStandaloneDrive()
        .setIdentifier(MediaDevice2PluginTapeDriveIdentifier(mediaDevice))
        .setName(TapeUtils.buildDeviceName(mediaDevice.getManufacturerId(), mediaDevice.getProductId()))
        .setScsiAddress(mediaDevice.getAddress())
        .setSerialNumber(mediaDevice.getSerialNumber());
  }

  private static String generateStandaloneDriveUuid(final PrimaryProtocol.Status.MediaDevice mediaDevice) {
    final String path = mediaDevice.getPath();
    final String scsi = mediaDevice.getAddress();
    final String name = mediaDevice.getManufacturerId();
    final String SN = mediaDevice.getSerialNumber();
    return getUuid(path, scsi, name, SN);
  }

  /**
   * Joins the four strings with no separator and turns them into a name-based (version 3, MD5)
   * UUID, using the platform default charset for the bytes. For example, path /dev/rmt0 and
   * address 0:0:1:0 become /dev/rmt00:0:1:0, followed by the manufacturer and serial.
   */
  private static String getUuid(final String path, final String scsi, final String name, final String SN) {
    final StringBuilder builder = new StringBuilder(200);
    builder.append(path).append(scsi).append(name).append(SN);
    return UUID.nameUUIDFromBytes(builder.toString().getBytes()).toString();
  }

  /**
   * Puts every drive path, in the order the changer lists them, before the changer's own path. For
   * example, drives /dev/rmt0 and /dev/rmt1 under /dev/smc0 give /dev/rmt0/dev/rmt1/dev/smc0, so
   * adding, removing or reordering drives changes the library UUID.
   */
  public static String generateMediaChanerUuid(final PrimaryProtocol.Status.MediaChanger lib) {
    final PrimaryProtocol.Status.MediaDevice device = lib.getDevice();
    final String path = device.getPath();
    final StringBuilder paths = new StringBuilder(250);

    for (PrimaryProtocol.Status.TapeDrive drive : lib.getDrivesList()) {
      paths.append(drive.getDevice().getPath());
    }
    paths.append(path);
    final String scsi = device.getAddress();
    final String name = device.getManufacturerId();
    final String SN = device.getSerialNumber();

    return getUuid(paths.toString(), scsi, name, SN);
  }

  /**
   * Keeps the drive paths in the changer's reported order, the same order used for the library
   * UUID.
   */
  private static List<String> MediaChanger2DrivePathsList(final PrimaryProtocol.Status.MediaChanger mediaChanger) {
    return mediaChanger.getDrivesList().stream().map(x -> x.getDevice().getPath()).collect(Collectors.toList());
  }

  /**
   * The library identifier holds the changer UUID, the changer's own path and the list of its
   * drive paths.
   */
  private static PluginTapeLibraryIdentifier MediaDevice2PluginTapeLibraryIdentifier(final PrimaryProtocol.Status.MediaChanger mediaChanger) {
    return new PluginTapeLibraryIdentifier(generateMediaChanerUuid(mediaChanger), mediaChanger.getDevice().getPath(), MediaChanger2DrivePathsList(mediaChanger));
  }

  private static List<PluginTapeLibraryDrive> MediaChanger2PluginTapeLibraryDrivesList(final PrimaryProtocol.Status.MediaChanger mediaChanger) {
    return mediaChanger.getDrivesList()
        .stream()
        .map(drive -> mediaDevice2LibDrive(drive))
        .collect(Collectors.toList());
  }

  /**
   * Uses the same four fields as generateStandaloneDriveUuid, so a device gets the same UUID
   * whether it is reported standalone or inside a library.
   */
  public static String generateMediaChanerDriveUuid (final PrimaryProtocol.Status.MediaDevice mediaDevice) {
    final String path = mediaDevice.getPath();
    final String scsi = mediaDevice.getAddress();
    final String name = mediaDevice.getManufacturerId();
    final String SN = mediaDevice.getSerialNumber();
    return getUuid(path, scsi, name, SN);
  }

  /**
   * Collapses each run of whitespace into one space but does not trim. For example, manufacturer
   * "IBM     " and product "ULT3580" give "IBM ULT3580", and trailing spaces on the product become
   * a single trailing space.
   */
  private static String generateCleanDriveName(final PrimaryProtocol.Status.MediaDevice mediaDevice) {
    return (mediaDevice.getManufacturerId() + " " + mediaDevice.getProductId()).replaceAll("\\s+", " ");
  }

  /**
   * Converts one library drive; the identifier passed last also carries the drive's index within
   * the library.
   */
  private static PluginTapeLibraryDrive mediaDevice2LibDrive(final PrimaryProtocol.Status.TapeDrive tapeDrive) {
    final PrimaryProtocol.Status.MediaDevice mediaDevice = tapeDrive.getDevice();
    return new PluginTapeLibraryDrive().setIdentifier(MediaDevice2PluginTapeDriveIdentifier(mediaDevice))
        .setScsiAddress(mediaDevice.getAddress())
        .setSerialNumber(mediaDevice.getSerialNumber())
        .setName(generateCleanDriveName(mediaDevice))
        .setIdentifier(new PluginTapeDriveIdentifier(generateMediaChanerDriveUuid(mediaDevice), mediaDevice.getPath(), tapeDrive.getIndex()));
  }

  /**
   * Name, address and serial come from the changer's own device, while the drives and the
   * identifier are derived from its drive list.
   */
  private static PluginTapeLibrary MediaChanger2PluginTapeLibrary(final PrimaryProtocol.Status.MediaChanger mediaChanger) {
    return new PluginTapeLibrary()
        .setDrives(MediaChanger2PluginTapeLibraryDrivesList(mediaChanger))
        .setIdentifier(MediaDevice2PluginTapeLibraryIdentifier(mediaChanger))
        .setName(TapeUtils.buildDeviceName(mediaChanger.getDevice().getManufacturerId(), mediaChanger.getDevice().getProductId()))
        .setScsiAddress(mediaChanger.getDevice().getAddress())
        .setSerialNumber(mediaChanger.getDevice().getSerialNumber());
  }
}
