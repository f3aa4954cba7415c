# Runs in the recovered Windows guest on its first boot, started by Install_Qemu_Guest_Agent.bat
# (a machine startup script, so as SYSTEM). Trusts the staged publisher certificate, runs the staged
# VirtIO guest tools installer (drivers and QEMU guest agent) without user interaction and starts the
# agent. Exits 0 when the agent runs.

$here = Split-Path -Parent $MyInvocation.MyCommand.Path

$cert = Join-Path $here 'redhat-virtio.cer'
if (Test-Path -LiteralPath $cert) {
    & certutil.exe -addstore -f TrustedPublisher $cert
}

$installer = Get-ChildItem -LiteralPath $here -Filter '*.exe' | Select-Object -First 1
if (-not $installer) {
    Write-Output "No guest tools installer in $here"
    exit 1
}
Write-Output "Running $($installer.Name)"
$process = Start-Process -FilePath $installer.FullName -ArgumentList '/install', '/quiet', '/norestart' -Wait -PassThru
# 3010: installed, a restart completes the driver installation
if ($process.ExitCode -ne 0 -and $process.ExitCode -ne 3010) {
    Write-Output "The installer ended with exit code $($process.ExitCode)"
    exit $process.ExitCode
}

$agent = Get-Service | Where-Object { $_.Name -eq 'QEMU-GA' -or $_.DisplayName -like 'QEMU Guest Agent*' } | Select-Object -First 1
if (-not $agent) {
    Write-Output 'The QEMU guest agent service is not installed'
    exit 1
}
Set-Service -Name $agent.Name -StartupType Automatic
Start-Service -Name $agent.Name
Write-Output "$($agent.DisplayName) is $((Get-Service -Name $agent.Name).Status)"
exit 0
