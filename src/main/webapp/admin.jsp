<html>
<head>
<title>Oracle Spatial Geocoder administration</title>
</head>
<body>
<h3>Oracle Spatial Geocoder administration</h3>
<form method="post" action="gcadmin">
  <input type="hidden" name="restart" value="true">
  <input type="submit" value="Restart the geocoder">
</form>
</body>
</html>
