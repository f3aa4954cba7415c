# Collects file-level info on a Windows machine. The controller uploads it to the Transporter with
# request.txt (the target folder, ending in a backslash) and runs it with powershell.exe -File;
# then it reads the response file back. -Command: 1 lists the local fixed drives, 2 lists the
# subfolders of the target folder, 3 checks that the target folder exists.
# Response (UTF-8): for 1 and 2 one "mtime path" line per entry (mtime in seconds since 1970, UTC);
# for 3 "EXISTS" or "MISSING". An error (no such folder, no access) is printed with its category
# and id, for example ObjectNotFound / ItemNotFound, and the script exits with 1.
param(
    [string]$Command = '1',
    [string]$RequestFilePath = '.\request.txt',
    [string]$ResponseFilePath = '.\response.txt'
)

$ErrorActionPreference = 'Stop'
$epoch = New-Object DateTime 1970, 1, 1, 0, 0, 0, ([DateTimeKind]::Utc)

function Line($item, $path) {
    '{0} {1}' -f ([int64][math]::Floor(($item.LastWriteTimeUtc - $epoch).TotalSeconds)), $path
}

try {
    $lines = @()
    if ($Command -eq '1') {
        foreach ($drive in Get-WmiObject Win32_LogicalDisk -Filter 'DriveType = 3') {
            $root = "$($drive.DeviceID)\"
            $lines += Line (Get-Item -LiteralPath $root -Force) $root
        }
    } else {
        $target = (Get-Content -LiteralPath $RequestFilePath -Encoding UTF8) -join ''
        if ($Command -eq '2') {
            foreach ($folder in Get-ChildItem -LiteralPath $target -Force | Where-Object { $_.PSIsContainer } | Sort-Object Name) {
                $lines += Line $folder $folder.FullName
            }
        } else {
            if ((Get-Item -LiteralPath $target -Force).PSIsContainer) { $lines += 'EXISTS' } else { $lines += 'MISSING' }
        }
    }
    $response = $ExecutionContext.SessionState.Path.GetUnresolvedProviderPathFromPSPath($ResponseFilePath)
    $text = ''
    if ($lines.Count -gt 0) { $text = ($lines -join "`n") + "`n" }
    [IO.File]::WriteAllText($response, $text, (New-Object Text.UTF8Encoding $false))
    exit 0
} catch {
    Write-Output $_.Exception.Message
    Write-Output $_.CategoryInfo.ToString()
    Write-Output $_.FullyQualifiedErrorId
    exit 1
}
