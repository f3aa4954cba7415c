# Collects the host info of a Windows machine for a physical machine backup. The controller uploads
# it to the Transporter and runs it with powershell.exe -File; its output is the raw host info.
# Output: Java properties (backslashes doubled), one "key=value" a line, the same keys as the Linux
# script: hostName, osType, osName, osVersion, biosType (bios|efi), biosId, coreCount,
# memorySize (MB), disk.N.id|name|size (bytes)|controllerType (IDE|SCSI|SATA|NVME),
# volume.N.path|diskId|boot, nic.N.name|mac, workstation (true|false).

function Prop($key, $value) {
    if ($null -ne $value -and "$value" -ne '') {
        Write-Output ('{0}={1}' -f $key, ("$value".Trim() -replace '\\', '\\'))
    }
}

$os = Get-WmiObject Win32_OperatingSystem
$cs = Get-WmiObject Win32_ComputerSystem

Prop 'hostName' $env:COMPUTERNAME
Prop 'osType' 'WINDOWS'
Prop 'osName' $os.Caption
Prop 'osVersion' $os.Version
if ($env:firmware_type -eq 'UEFI') { Prop 'biosType' 'efi' } else { Prop 'biosType' 'bios' }
Prop 'biosId' ("$((Get-WmiObject Win32_ComputerSystemProduct).UUID)".ToLower())
Prop 'coreCount' $cs.NumberOfLogicalProcessors
Prop 'memorySize' ([int64][math]::Floor($cs.TotalPhysicalMemory / 1MB))

# Bus types come from Get-Disk where it exists (Windows 8 / Server 2012 and later).
$busTypes = @{}
if (Get-Command Get-Disk -ErrorAction SilentlyContinue) {
    Get-Disk | ForEach-Object { $busTypes[[int]$_.Number] = [string]$_.BusType }
}

# Disks: serial number, else the PnP device id.
$diskIds = @{}
$d = 0
foreach ($disk in Get-WmiObject Win32_DiskDrive | Sort-Object Index) {
    $id = "$($disk.SerialNumber)".Trim()
    if ($id -eq '') { $id = $disk.PNPDeviceID }
    $diskIds[[int]$disk.Index] = $id
    $bus = $busTypes[[int]$disk.Index]
    if (-not $bus) { $bus = $disk.InterfaceType }
    switch -regex ($bus) {
        '^SATA$' { $controller = 'SATA' }
        '^NVMe$' { $controller = 'NVME' }
        '^(IDE|ATA)$' { $controller = 'IDE' }
        default { $controller = 'SCSI' }
    }
    Prop "disk.$d.id" $id
    Prop "disk.$d.name" $disk.DeviceID
    Prop "disk.$d.size" $disk.Size
    Prop "disk.$d.controllerType" $controller
    $d++
}

# Volumes: every partition, named by its drive letter where it has one; the machine boots from
# the active (system) partition.
$v = 0
foreach ($partition in Get-WmiObject Win32_DiskPartition | Sort-Object DiskIndex, Index) {
    $letter = $partition.GetRelated('Win32_LogicalDisk') | Select-Object -First 1
    if ($letter) { $path = "$($letter.DeviceID)\" } else { $path = $partition.DeviceID }
    Prop "volume.$v.path" $path
    Prop "volume.$v.diskId" $diskIds[[int]$partition.DiskIndex]
    Prop "volume.$v.boot" ("$([bool]$partition.BootPartition)".ToLower())
    $v++
}

# Network cards: the physical ones.
$n = 0
foreach ($nic in Get-WmiObject Win32_NetworkAdapter -Filter 'PhysicalAdapter = TRUE' | Where-Object { $_.MACAddress }) {
    $name = $nic.NetConnectionID
    if (-not $name) { $name = $nic.Name }
    Prop "nic.$n.name" $name
    Prop "nic.$n.mac" ("$($nic.MACAddress)".ToLower())
    $n++
}

# ProductType 1 is a workstation edition, 2 and 3 are server editions.
Prop 'workstation' ("$($os.ProductType -eq 1)".ToLower())
exit 0
